/*
 * Runs a slot-machine prize draw against a Bluetooth printer. WorkControl does all printer I/O on
 * its own worker thread while the activity animates three wheels and plays sounds. Each message
 * the worker handles is first copied to the activity's handler, so the same status codes drive
 * both the printer logic and the screen. While idle, the worker polls the printer about once a
 * second and reconnects or reports it online or offline. A draw runs in this order: START from the
 * button, then the printer's reply becomes START_WHEEL for the wheels, every third wheel stop
 * sends LOTTERYING back to print, and END or ABORT restarts the poll.
 */
package quavedor.printer.happyslot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import quavedor.comm.CommBT;
import quavedor.comm.CommManager;
import quavedor.comm.CommSocket;
import quavedor.printer.cmd.HappySlotCmd;
import quavedor.printer.cmd.PrinterMessage.PrinterStatus;
import quavedor.printer.happyslot.adapter.SlotMachineAdapter;
import quavedor.printer.happyslot.data.LotteryInfo;
import quavedor.printer.util.PrefUtils;

public class MainActivity extends BaseActivity implements Handler.Callback {
	protected static final String TAG = "MainActivity";
	private static final String[] PERMISSIONS_CAMERA_ACCESS_EXTERNAL_STORAGE = {
			Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static final int RC_CAMERA_ACCESS_EXTERNAL_STORAGE = 100;

	/**
	 * Message codes used as Message.what on both handlers: the worker acts on them and the UI
	 * handler receives a copy of each one.
	 */
	private static final int LOTTERY_IDLE = 0;
	private static final int LOTTERY_START = 1;
	private static final int LOTTERY_START_WHEEL = 2;/* 开始抽奖 */
	private static final int LOTTERY_END = 3;
	private static final int LOTTERYING = 4;
	private static final int LOTTERY_ABORT = 5;
	private static final int LOTTERY_CONNECTED = 6;
	private static final int LOTTERY_DISCONNECTED = 7;
	private static final int LOTTERY_SWITCH_BT = 8;
	private static final int LOTTERY_OFFLINE = 9;
	private static final int LOTTERY_ONLINE = 10;

	/**
	 * Counts wheel stops across all three wheels and all draws, and is not reset between draws; it
	 * is static, so it also outlives a recreated activity.
	 */
	static int stepCount = 0;
	private BellHelper bellHelper;
	private ConstraintLayout mainBackground;
	private ImageView bingoImage;
	private ImageView ivLeftBar, ivRightBar;
	private ImageView buStart;
	private Handler mHandler;
	private ProgressDialog pdPrintStatus;
	private int bingoId;
	private int wheelTime;
	private int wheelStreamId;
	/**
	 * These draw values come from the START_WHEEL bundle on the UI thread and are read later when
	 * the wheels stop and when LOTTERYING arrives.
	 */
	private int bingoNum;
	private boolean showLottery;
	private int lotteryLayout;

	/**
	 * Owns the printer socket and command sender and runs every blocking command, sleep and wait
	 * on a HandlerThread so the UI thread never stalls. Its state changes through the messages it
	 * handles, except paused and havePermission, which the UI thread also sets.
	 */
	private static class WorkControl implements Handler.Callback {
		private Activity mActivity;
		private Handler uiHandler;
		private Handler workHandler;
		private CommManager mCommMng;
		private HappySlotCmd mCommandSender;
		private int workStatus;
		private HandlerThread mWorkThread;
		/**
		 * The worker's own view of the link, set only by the CONNECTED and DISCONNECTED messages;
		 * handleIdle treats false as disconnected even when the socket itself reports connected.
		 */
		private boolean isConnected = false;
		/**
		 * Set by a user toggle and cleared by the next CONNECTED; while true, neither handleIdle
		 * nor DISCONNECTED tries to reconnect or reschedule the poll.
		 */
		private boolean isManualSwitchBT = false;
		/**
		 * False from START until END or ABORT; the activity uses it to swallow back and menu keys
		 * and to keep the start button disabled during a draw.
		 */
		private boolean canExit = true;
		// Written on the UI thread by denyPermission and read by tryConnectBT's wait loop.
		private volatile boolean havePermission = true;
		private boolean busy = false;
		private boolean userCancel = false;
		/**
		 * Set when the printer reports its cover open; handlePrintStatus then ignores the next
		 * Online reading instead of counting it, and clears the flag.
		 */
		private volatile boolean mustFeed = false;
		/**
		 * Set from the UI thread; every printer step checks it and returns without sending
		 * commands while the activity is paused.
		 */
		private volatile boolean paused = false;

		public WorkControl(Activity activity, Handler handler) {
			mActivity = activity;
			uiHandler = handler;
			mCommMng = CommManager.getManager();
			mWorkThread = new HandlerThread("thread_lottery");
			mWorkThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					Log.d(TAG, "uncaughtException:" + thread.getName() + ex.toString());
				}
			});
			mWorkThread.start();
			// The handler is bound to the worker's looper, so handleMessage and everything it
			// calls runs on that thread; getLooper waits until the started thread has its looper
			// ready.
			workHandler = new Handler(mWorkThread.getLooper(), this);
		}

		/**
		 * quitSafely lets messages that are already due finish before the looper stops, and the
		 * later removal drops the rest; it needs API 18, hence the annotation and the version
		 * check in onDestroy.
		 */
		@TargetApi(18)
		public void finishedSafely() {
			if (mWorkThread != null) {
				mWorkThread.quitSafely();
			}
			if (workHandler != null) {
				//将null作为参数的话, 将清除Handler消息队列里的所有消息和runnables
				workHandler.removeCallbacksAndMessages(null);
			}
		}

		/**
		 * Fallback below API 18: quit stops the looper without running pending messages.
		 */
		public void finished() {
			if (mWorkThread != null) {
				mWorkThread.quit();
			}
			if (workHandler != null) {
				workHandler.removeCallbacksAndMessages(null);
			}
		}

		public boolean isConnected() {
			return isConnected;
		}

		/**
		 * The UI asks this before re-enabling the start button on CONNECTED or ONLINE; it is false
		 * during a draw and while a connect, disconnect or print sequence holds busy.
		 */
		public boolean canUpdateStartButton() {
			return canExit && !busy;
		}

		/**
		 * Clears anything left from before the pause and restarts the idle poll.
		 */
		public void resume() {
			paused = false;
			workHandler.removeCallbacksAndMessages(null);
			workHandler.sendEmptyMessage(LOTTERY_IDLE);
		}

		/**
		 * The queue is cleared first, so no poll or draw step runs after the pause. The posted
		 * runnable then queues ABORT, which makes the UI reset its draw views and the worker set
		 * canExit back to true, and disconnects on the worker thread. Any idle messages this
		 * schedules return at once in handleIdle while paused.
		 */
		public void pause() {
			paused = true;
			workHandler.removeCallbacksAndMessages(null);
			workHandler.post(new Runnable() {
				@Override
				public void run() {
					workHandler.sendEmptyMessage(LOTTERY_ABORT);
					tryDisconnectBT();
				}
			});
		}

		public void startLottery() {
			workHandler.sendEmptyMessage(LOTTERY_START);
		}

		public void manualSwitchBT() {
			workHandler.sendEmptyMessage(LOTTERY_SWITCH_BT);
		}

		/**
		 * The layout from the printer's reply travels in arg1 to handleLotteryPrint, 100 ms later.
		 */
		public void notifyStartPrint(int layout) {
			sendMessageDelayWithOneArgument(LOTTERYING, layout, 100);
		}

		/**
		 * Called when the user refuses to enable Bluetooth. This ends tryConnectBT's wait loop,
		 * and while the flag is false, DISCONNECTED no longer reschedules the poll, so automatic
		 * reconnection stops until a manual switch sets the flag true again.
		 */
		void denyPermission() {
			if (havePermission) {
				havePermission = false;
			}
		}

		@Override
		public boolean handleMessage(android.os.Message msg) {
			// The copy to the UI goes out before the worker acts, so the UI sees states in the
			// worker's order, including codes the worker has no case for, such as START_WHEEL.
			int workStatus = msg.what;
			transferToNext(workStatus);
			postMessageToMainHandler(msg);

			switch (workStatus) {
				case LOTTERY_IDLE:
					handleIdle();
					break;
				case LOTTERY_START:
					// Clearing the queue stops the idle poll for the whole draw; nothing schedules
					// it again until END or ABORT arrives.
					workHandler.removeCallbacksAndMessages(null);
					canExit = false;
					handleLotteryStart();
					return false;
				case LOTTERYING:
					handleLotteryPrint(msg.arg1);
					break;
				case LOTTERY_END:
				case LOTTERY_ABORT:
					canExit = true;
					sendIdleTaskDelay();
					break;
				case LOTTERY_CONNECTED:
					// A CONNECTED after a manual connect ends manual mode, so the poll and
					// automatic reconnection resume.
					if (isManualSwitchBT) {
						isManualSwitchBT = false;
					}
					sendIdleTaskDelay();
					isConnected = true;
					break;
				case LOTTERY_DISCONNECTED:
					// After a manual disconnect, a failed manual connect or a refused Bluetooth
					// prompt, the poll is not rescheduled, and the printer stays disconnected
					// until the user toggles again.
					if (!isManualSwitchBT && havePermission) {
						sendIdleTaskDelay();
					}
					isConnected = false;
					break;
				case LOTTERY_SWITCH_BT:
					// A manual toggle drops any pending poll and resets havePermission, so an
					// earlier refusal does not end the new wait loop at once.
					workHandler.removeCallbacksAndMessages(null);
					isManualSwitchBT = true;
					if (isConnected) {
						tryDisconnectBT();
					} else {
						havePermission = true;
						tryConnectBT();
					}
					break;
				case LOTTERY_OFFLINE:
				case LOTTERY_ONLINE:
					sendIdleTaskDelay();
					break;
			}
			return false;
		}

		/**
		 * Removing the pending IDLE first keeps at most one queued. This matters because one poll
		 * can post both CONNECTED and ONLINE, and each of them calls this.
		 */
		private void sendIdleTaskDelay() {
			workHandler.removeMessages(LOTTERY_IDLE);
			workHandler.sendEmptyMessageDelayed(LOTTERY_IDLE, 1000);
		}

		private void transferToNext(int status) {
			workStatus = status;
		}

		/**
		 * A Message sits in one queue only, and the worker's message is recycled once its
		 * handleMessage returns, so a new message from the UI handler carries the same fields
		 * across.
		 */
		private void postMessageToMainHandler(Message msg) {
			//先用一个Message来复制数据
			Message uiMsg = uiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
			//这里判断一下是否有数据，因为不是每个消息都有
			if (msg.peekData() != null) {
				uiMsg.setData(msg.getData());
			}
			uiHandler.sendMessage(uiMsg);
		}

		void tryConnectBT() {
			// busy guards against re-entry while another connect, disconnect, draw or print
			// sequence is running. A call made during one is dropped without sending any message.
			if (busy) {
				return;
			}
			busy = true;
			// An existing valid Bluetooth socket is simply reopened; otherwise a new CommBT is
			// built, Bluetooth is switched on if needed and the saved address is used.
			CommSocket client = mCommMng.findValidSocket();
			if (client != null
					&& client instanceof CommBT) {
				client.openCommSocket();
			} else {
				final CommBT bt = new CommBT(mActivity, mCommMng);
				bt.enableIfNeed(mActivity);
				// busy-wait until bluetooth is enabled or the user denies it
				while (!bt.isEnable()) {
					if (!havePermission) {
						workHandler.sendEmptyMessage(LOTTERY_DISCONNECTED);
						busy = false;
						return;
					}
				}
				// An empty address means no printer is configured in settings, so DISCONNECTED is
				// reported without opening anything.
				String deviceAddress = getDeviceAddressPrefs(mActivity);
				if (deviceAddress.isEmpty()) {
					workHandler.sendEmptyMessage(LOTTERY_DISCONNECTED);
					busy = false;
					return;
				}
				bt.setDeviceAddress(deviceAddress);
				bt.openCommSocket();
				client = bt;
			}

			// mCommandSender exists only after a connected socket; every printer step treats null
			// as not ready and returns.
			if (client.isConnected()) {
				mCommandSender = new HappySlotCmd(client);
				workHandler.sendEmptyMessage(LOTTERY_CONNECTED);
			} else {
				workHandler.sendEmptyMessage(LOTTERY_DISCONNECTED);
			}
			busy = false;
		}

		void tryDisconnectBT() {
			if (busy) {
				return;
			}
			busy = true;
			// DISCONNECTED is queued whether or not a socket was found or open, so the UI icon and
			// isConnected always end up disconnected.
			CommSocket client = mCommMng.findValidSocket();
			if (client != null) {
				if (client.isConnected()) {
					client.closeCommSocket();
					mCommMng.deleteCommSocket(client);
					mCommandSender = null;
				}
			}
			//不论连接成功与否都要设置disconnect
			workHandler.sendEmptyMessage(LOTTERY_DISCONNECTED);
			busy = false;
		}

		/**
		 * One poll step. Every message it queues reaches sendIdleTaskDelay, which schedules the
		 * next step one second later, so the poll continues only through those messages.
		 */
		private void handleIdle() {
			if (paused) {
				return;
			}
			CommSocket client = mCommMng.findValidSocket();
			// Example: a socket still connected but isConnected false after an earlier
			// DISCONNECTED takes this reconnect path, where tryConnectBT reopens the found CommBT.
			if (client == null
					|| !client.isConnected()
					|| !isConnected) {
				if (!isManualSwitchBT
						&& havePermission
						&& !paused) {
					tryConnectBT();
				}
			} else {
				if (client.isConnected()) {
					workHandler.sendEmptyMessage(LOTTERY_CONNECTED);
					mCommandSender = new HappySlotCmd(client);
				}
				if (mCommandSender != null) {
					int status = mCommandSender.getPrinterStatus();
					// Statuses ordered below Offline are treated as a lost link, so the socket is
					// closed. A cover-open status sets mustFeed, and any other status that is not
					// Online becomes OFFLINE, which disables the start button.
					if (status < PrinterStatus.Offline.ordinal()) {
						client.closeCommSocket();
						workHandler.sendEmptyMessage(LOTTERY_DISCONNECTED);
					} else if (PrinterStatus.Online.equal(status)) {
						workHandler.sendEmptyMessage(LOTTERY_ONLINE);
					} else {
						if (PrinterStatus.CoverOpen.equal(status)) {
							mustFeed = true;
						}
						workHandler.sendEmptyMessage(LOTTERY_OFFLINE);
					}
				}
			}
		}

		/**
		 * The message object carries the resource text; the UI's ABORT case shows it in a dialog
		 * that cannot be cancelled.
		 */
		private void sendMessageString(int lotteryStatus, int resMsg) {
			Message msg = workHandler.obtainMessage(lotteryStatus, mActivity.getText(resMsg));
			workHandler.sendMessage(msg);
		}

		private void sendMessageWithData(int lotteryStatus, Bundle bundle) {
			Message msg = workHandler.obtainMessage(lotteryStatus);
			msg.setData(bundle);
			workHandler.sendMessage(msg);
		}

		private void sendMessageDelayWithOneArgument(int lotteryStatus, int arg, long delay) {
			Message msg = workHandler.obtainMessage(lotteryStatus, arg, 0);
			workHandler.sendMessageDelayed(msg, delay);
		}

		/**
		 * Returns false silently when there is no sender or the activity is paused; if the command
		 * fails, ABORT is queued with an error text.
		 */
		boolean handleSendOnlinePrint() {
			if (mCommandSender == null) {
				return false;
			}
			if (paused) {
				return false;
			}

			if (!mCommandSender.onlinePrint()) {
				sendMessageString(LOTTERY_ABORT, R.string.msg_cmd_pl_error);
				return false;
			}
			return true;
		}

		boolean handleGetLottery() {
			if (mCommandSender == null) {
				return false;
			}
			if (paused) {
				return false;
			}

			String dlt = mCommandSender.getLottery();
			if (dlt == null
					|| dlt.isEmpty()) {
				sendMessageString(LOTTERY_ABORT, R.string.msg_cmd_dlt_error);
				return false;
			}
			// The reply is read up to the first CRLF and split on commas into at least six fields:
			// win flag, game, prize, an unused value, remaining count and round, then optionally a
			// show-image flag and a layout. For example, "1,7,3,0,12,4\r\n" gives a win with prize
			// 3, showLottery true and layout 0.
			int end_index = dlt.indexOf("\r\n");
			if (end_index == -1) {
				sendMessageString(LOTTERY_ABORT, R.string.msg_cmd_return_error_format);
				return false;
			}
			dlt = dlt.substring(0, end_index);
			String[] dltArgs = dlt.split(",");
			if (dltArgs.length < 6) {
				sendMessageString(LOTTERY_ABORT, R.string.msg_cmd_params_missing);
				return false;
			}
			// Only the exact string "1" counts as a win.
			boolean win_bingo = (dltArgs[0].compareTo("1") == 0);
			int prize_id;
			int remain_count;
			boolean showLottery = true;
			int layout = 0;
			try {
				// unused fields are still parsed, so a malformed reply fails here
				int game_id = Integer.parseInt(dltArgs[1]);
				prize_id = Integer.parseInt(dltArgs[2]);
				Integer.parseInt(dltArgs[3]);
				remain_count = Integer.parseInt(dltArgs[4]);
				int round_id = Integer.parseInt(dltArgs[5]);
				if (dltArgs.length > 6) {
					showLottery = (Integer.parseInt(dltArgs[6]) == 1);
				}
				if (dltArgs.length > 7) {
					layout = Integer.parseInt(dltArgs[7]);
				}
			} catch (NumberFormatException e) {
				sendMessageString(LOTTERY_ABORT, R.string.msg_cmd_return_error_format);
				return false;
			}

			// bingoNum encodes the three wheel digits, and a multiple of 111 (all digits equal)
			// means a win: prize 3 gives 222, prize 10 gives 999 and prize 1 gives 000. A win with
			// a prize outside 1..10, and every loss, gives 111*r+1 with r in 0..8. For example,
			// r=4 gives 445, which the UI shows as a loss because 445 % 111 is 1.
			int bingoNum = 99;
			if (win_bingo) {
				if (prize_id >= 1
						&& prize_id <= 10) {
					bingoNum = 111 * (prize_id - 1);
				} else {
					int random = (int)(Math.random() * 9);
					bingoNum = 111 * random + 1;
				}
			} else {
				// With no win and no prizes left, the draw is aborted with the finished message
				// instead of spinning the wheels.
				if (remain_count == 0) {
					sendMessageString(LOTTERY_ABORT, R.string.msg_lottery_finished);
					return false;
				} else {
					//no bingo
					int random = (int)(Math.random() * 9);
					bingoNum = 111 * random + 1;
				}
			}

			Bundle data = new Bundle();
			data.putInt("bingo_num", bingoNum);
			data.putInt("lottery_layout", layout);
			data.putBoolean("show_lottery", showLottery);
			// With wheel_time 5, wheelStart scrolls the wheels for 2000, 3000 and 5000 ms.
			data.putInt("wheel_time", 5);
			sendMessageWithData(LOTTERY_START_WHEEL, data);
			return true;
		}

		/**
		 * busy is held across both commands, so a connect or disconnect requested meanwhile is
		 * dropped. Each failing command has already queued ABORT before this returns.
		 */
		private void handleLotteryStart() {
			if (mCommandSender == null) {
				return;
			}
			if (paused) {
				return;
			}
			if (busy) {
				return;
			}
			busy = true;
			if (!handleSendOnlinePrint()) {
				busy = false;
				return;
			}
			if (!handleGetLottery()) {
				busy = false;
				return;
			}
			busy = false;
		}

		boolean handleSendPrintStart(int layout) {
			if (mCommandSender == null) {
				return false;
			}
			if (paused) {
				return false;
			}
			int error;
			// loop=2 allows two attempts on -1: the first -1 leaves loop at 1 and retries, and a
			// second -1 takes it to 0 and aborts with the no-match message.
			int loop = 2;
			// -1 is retried, -2 and -3 abort at once, anything else is success
			while (true) {
				error = mCommandSender.printLotteryStart(layout);
				if (error == -2 || error == -3) {
					break;
				}
				if (error != -1) {
					return true;
				}
				Log.e(TAG, "PLE error: " + error);
				if (--loop <= 0) {
					sendMessageString(LOTTERY_ABORT, R.string.msg_lottery_no_match);
					return false;
				}
			}
			Log.e(TAG, "PLE error: " + error);
			sendMessageString(LOTTERY_ABORT, R.string.msg_lottery_no_match);
			return false;
		}

		/**
		 * Polls the status every 100 ms until two Online readings count in a row; any other status
		 * resets the count. For example, CoverOpen, Online, Online, Online first sets mustFeed,
		 * the first Online only clears it, and the next two reach loop 2 and return true. A status
		 * below Offline or an interrupt returns false.
		 */
		final boolean handlePrintStatus() {
			if (mCommandSender == null) {
				return false;
			}
			if (paused) {
				return false;
			}
			try {
				int status, loop = 0;
				do {
					// A pause ends the wait; the resume starts the idle poll again.
					if (userCancel || paused) {
						return false;
					}
					Thread.sleep(100);
					status = mCommandSender.getPrinterStatus();
					if (status < PrinterStatus.Offline.ordinal()) {
						Log.e(TAG, "getPrinterStatus:" + status);
						return false;
					}
					if (PrinterStatus.Online.equal(status)) {
						if (mustFeed) {
							mustFeed = false;
						} else {
							if (++loop > 1) {
								return true;
							}
						}
					} else {
						if (PrinterStatus.CoverOpen.equal(status)) {
							mustFeed = true;
						}
						loop = 0;
					}
				} while (true);
			} catch (InterruptedException e) {
				Log.d(TAG, e.getMessage());
			}
			return false;
		}

		boolean handlePreparePrint() {
			return handlePrintStatus();
		}

		boolean handleWaitPrinted() {
			return handlePrintStatus();
		}

		/**
		 * Runs the print start and then the same readiness wait twice; a failed wait only clears
		 * busy and does not skip the next one.
		 */
		private void handleLotteryPrint(int layout) {
			if (mCommandSender == null) {
				return;
			}
			if (paused) {
				return;
			}
			if (busy) {
				return;
			}
			busy = true;
			if (!handleSendPrintStart(layout)) {
				// The abort it sent ends the draw, so there is nothing to wait for.
				busy = false;
				return;
			}
			if (!handlePreparePrint()) {
				busy = false;
			}
			if (!handleWaitPrinted()) {
				busy = false;
			}
			// LOTTERY_END is queued on every path past the print start, so the UI re-enables its
			// controls and canExit returns to true.
			workHandler.sendEmptyMessage(LOTTERY_END);
			busy = false;
		}
	}

	private WorkControl workControl;
	private LotteryViewModel lotteryModel;

	/**
	 * Each wheel's scroll finish plays the stop sound and bumps stepCount. The third stop of a
	 * draw sends the print request with the reply's layout, so the count lines up only while each
	 * draw produces exactly three stops.
	 */
	private OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			bellHelper.play("stop");
			stepCount++;
			if ((stepCount % 3) == 0) {
				workControl.notifyStartPrint(lotteryLayout);
			}
		}
	};
	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
		}
	};

	private void setupUI() {
		setContentView(R.layout.slot_constraint1);
		mainBackground = findViewById(R.id.slot_main_bg);
		bingoImage = findViewById(R.id.bingo_pic);
		ivLeftBar = findViewById(R.id.ivLeftHandler);
		ivRightBar = findViewById(R.id.ivRightHandler);
		initWheel(R.id.slot_1);
		initWheel(R.id.slot_2);
		initWheel(R.id.slot_3, AnimationUtils.loadInterpolator(this, android.R.anim.overshoot_interpolator));

		// The lambda reads buStart when clicked, which is after the assignment below, so this
		// order works.
		findViewById(R.id.ll_start).setOnClickListener((v ->
				buStart.performClick()
		));

		buStart = findViewById(R.id.btn_start);
		buStart.setOnClickListener((v -> {
			workControl.startLottery();
			bellHelper.play("start");
		}));
		ImageView logo = findViewById(R.id.ivLogo);
		logo.setImageResource(R.drawable.ic_main_settings);
		logo.setOnClickListener((v -> {
			startSettings();
		}));
		ImageView connect = findViewById(R.id.iv_bt_connect);
		// The connection icon always asks for confirmation first; without a saved address it
		// offers the settings screen instead of a toggle.
		connect.setOnClickListener((v -> {
			if (getDeviceAddressPrefs(this).isEmpty()) {
				makeSureBtConnectingOperation(R.string.msg_make_sure_set_adress);
			} else {
				if (workControl.isConnected()) {
					makeSureBtConnectingOperation(R.string.msg_make_sure_disconnect_bt);
				} else {
					makeSureBtConnectingOperation(R.string.msg_make_sure_connect_bt);
				}
			}
		}));
	}

	void lineIndicatorAnimation(boolean start) {
		if (start) {
			ivLeftBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_move));
			ivRightBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_move));
		} else {
			ivLeftBar.clearAnimation();
			ivRightBar.clearAnimation();
		}
	}

	/**
	 * EasyPermissions calls this method again after the user grants the permissions for this
	 * request code, which then opens settings.
	 */
	@AfterPermissionGranted(RC_CAMERA_ACCESS_EXTERNAL_STORAGE)
	private void startSettings() {
		if (EasyPermissions.hasPermissions(this, PERMISSIONS_CAMERA_ACCESS_EXTERNAL_STORAGE)) {
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.permission_camera_rationale),
					RC_CAMERA_ACCESS_EXTERNAL_STORAGE, PERMISSIONS_CAMERA_ACCESS_EXTERNAL_STORAGE);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupUI();
		bellHelper = BellHelper.getInstance(MainActivity.this);
		bellHelper.setOnLoadErrorListener(new BellHelper.onLoadErrorListener() {
			@Override
			public void onLoadError() {
				showDialogUnCancelable(R.string.msg_soundeffects_load_fail);
			}
		});
		// Created on the main thread, so UI updates run there; the worker posts its message copies
		// to it.
		mHandler = new Handler(this);
		workControl = new WorkControl(this, mHandler);
	}

	/**
	 * The preference stores an index into the colour array as a string, defaulting to "0"; an
	 * entry of 0 selects the drawable background instead of a plain colour.
	 */
	private void setMainBackground() {
		String value = PrefUtils.getStringValue(this, "setting_background", "0");
		int nBackground = Integer.parseInt(value);
		int [] colors = getResources().getIntArray(R.array.preferences_background_colors);
		int color = colors[nBackground];
		if (color == 0) {
			mainBackground.setBackgroundResource(R.drawable.layout_bg);
		} else {
			mainBackground.setBackgroundColor(color);
		}
	}

	@Override
	protected void onDestroy() {
		if (workControl != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				workControl.finishedSafely();
			} else {
				workControl.finished();
			}
			workControl = null;
		}
		bellHelper.releaseBells();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		// Cancelling the enable-Bluetooth prompt tells the worker to stop waiting for Bluetooth
		// and to stop reconnecting.
		if (requestCode == CommBT.REQUEST_ENABLE_BT) {
			if (result == RESULT_CANCELED) {
				Toast.makeText(this, getResources().getString(R.string.msg_permission_deny), Toast.LENGTH_SHORT).show();
				workControl.denyPermission();
			}
		}
		super.onActivityResult(requestCode, result, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		bellHelper.loadSoundEffectSettings();
		bellHelper.loadSoundEffects();
		// The observer is added on each start and removed in onStop; each new list builds one
		// adapter, shared by all three wheels, which then get random starting items.
		lotteryModel = ViewModelProviders.of(this).get(LotteryViewModel.class);
		lotteryModel.getLotteriesInfo().observe(this, new Observer<List<LotteryInfo>>() {
			@Override
			public void onChanged(@Nullable List<LotteryInfo> lotteryInfo) {
				if (lotteryInfo == null) {
					return;
				}
				Log.d(TAG, "invalidate wheel");
				SlotMachineAdapter adapter = new SlotMachineAdapter(MainActivity.this, lotteryInfo);
				WheelView wheel1 = getWheel(R.id.slot_1);
				wheel1.setViewAdapter(adapter);
				wheel1.setCurrentItem(Math.round((float) Math.random() * lotteryInfo.size()));
				WheelView wheel2 = getWheel(R.id.slot_2);
				wheel2.setViewAdapter(adapter);
				wheel2.setCurrentItem(Math.round((float) Math.random() * lotteryInfo.size()));
				WheelView wheel3 = getWheel(R.id.slot_3);
				wheel3.setViewAdapter(adapter);
				wheel3.setCurrentItem(Math.round((float) Math.random() * lotteryInfo.size()));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		setMainBackground();
		loadLogoSettings();
		// The start controls stay disabled after resuming until the worker reports ONLINE while
		// idle and the sounds are loaded.
		updateComponentsEnable(new int[]{R.id.btn_start, R.id.ll_start}, false);

		if (workControl != null) {
			workControl.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if (workControl != null) {
			workControl.pause();
		}
		stopAllWheels();
	}
	@Override
	protected void onStop() {
		super.onStop();
		lotteryModel.getLotteriesInfo().removeObservers(this);
		bellHelper.needReload();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back and menu are consumed while a draw is running, meaning between START and END or
		// ABORT.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (workControl != null) {
				if (!workControl.canExit) {
					Log.d(TAG, "key_code:" + keyCode);
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	void updateComponentsEnable(int[] res, boolean enable) {
		for (int i = 0; i < res.length; i++) {
			findViewById(res[i]).setEnabled(enable);
		}
	}

	void updateBluetoothConnectionIcon(boolean connected) {
		ImageView connect = findViewById(R.id.iv_bt_connect);
		if (connected) {
			connect.setImageResource(R.drawable.ic_main_bt_on_selector);
		} else {
			connect.setImageResource(R.drawable.ic_main_bt_off_selector);
		}
	}

	@Override
	public boolean handleMessage(android.os.Message msg) {
		switch (msg.what) {
			case LOTTERY_START:
				updateComponentsEnable(new int[]{R.id.btn_start, R.id.ll_start, R.id.iv_bt_connect, R.id.ivLogo}, false);
				break;
			// The worker's bundle is kept in fields because the wheel stops and the LOTTERYING
			// case need the values later.
			case LOTTERY_START_WHEEL:
				Bundle data = msg.getData();
				bingoNum = data.getInt("bingo_num");
				wheelTime = data.getInt("wheel_time");
				showLottery = data.getBoolean("show_lottery");
				lotteryLayout = data.getInt("lottery_layout");
				wheelStart();
				lineIndicatorAnimation(true);
				wheelStreamId = bellHelper.play("wheeling");
				break;
			// Hides whichever result view showLottery chose for this draw, the image or the
			// progress dialog, and re-enables the controls.
			case LOTTERY_END:
				if (showLottery) {
					hideBingoView();
				} else {
					if (pdPrintStatus != null) {
						pdPrintStatus.dismiss();
					}
				}
				updateComponentsEnable(new int[]{R.id.btn_start, R.id.ll_start, R.id.iv_bt_connect, R.id.ivLogo}, true);
				break;
			// obj is set only when the worker attached an error text; the abort from a pause
			// carries none, so no dialog appears.
			case LOTTERY_ABORT:
				if (msg.obj != null) {
					showDialogUnCancelable(msg.obj.toString());
				}
				if (showLottery) {
					hideBingoView();
				} else {
					if (pdPrintStatus != null) {
						pdPrintStatus.dismiss();
					}
				}
				bellHelper.stop(wheelStreamId);
				lineIndicatorAnimation(false);
				updateComponentsEnable(new int[]{R.id.btn_start, R.id.ll_start, R.id.iv_bt_connect, R.id.ivLogo}, true);
				break;
			// The connected icon is shown only when idle and the sounds are loaded, while a
			// disconnect is always shown.
			case LOTTERY_CONNECTED:
				if (workControl != null
						&& workControl.canUpdateStartButton()
						&& bellHelper.isLoadSuccess()) {
					onConnectionChanged(true);
				}
				break;
			case LOTTERY_DISCONNECTED:
				onConnectionChanged(false);
				break;
			case LOTTERY_OFFLINE:
				updateComponentsEnable(new int[]{R.id.btn_start, R.id.ll_start}, false);
				break;
			case LOTTERY_ONLINE:
				if (workControl != null
						&& workControl.canUpdateStartButton()
						&& bellHelper.isLoadSuccess()) {
					updateComponentsEnable(new int[]{R.id.btn_start, R.id.ll_start}, true);
				}
				break;
			// A multiple of 111 is a win: 222 gives bingoId 0, while 445 gives 1. The wheel sound
			// stops, then an image or a printing dialog is shown depending on showLottery.
			case LOTTERYING:
				if ((bingoNum % 111) == 0) {
					bingoId = 0;
				} else {
					bingoId = 1;
				}
				bellHelper.stop(wheelStreamId);
				lineIndicatorAnimation(false);
				if (showLottery) {
					String id = (bingoId == 0) ? "bingo_image" : "prizeless_image";
					bellHelper.play(id);
					showBingoView(bingoId);
				} else {
					String id = (bingoId == 0) ? "bingo" : "prizeless";
					bellHelper.play(id);
					showProgressMessage(getResources().getString(R.string.printing));
				}
			default:
				break;
		}
		return false;
	}

	void onConnectionChanged(boolean connected) {
		updateBluetoothConnectionIcon(connected);
		if (!connected) {
			updateComponentsEnable(new int[]{R.id.btn_start, R.id.ll_start}, false);
		}
	}

	/**
	 * Each wheel is set to its digit before scrolling, so 445 gives 4, 4 and 5; the durations are
	 * wheelTime times 400, 600 and 1000 ms.
	 */
	private void wheelStart() {
		getWheel(R.id.slot_1).setCurrentItem(bingoNum / 100);
		getWheel(R.id.slot_2).setCurrentItem((bingoNum / 10) % 10);
		getWheel(R.id.slot_3).setCurrentItem(bingoNum % 10);
		mixWheel(R.id.slot_1, 200, wheelTime * 400);
		mixWheel(R.id.slot_2, 200, wheelTime * 600);
		mixWheel(R.id.slot_3, 20, wheelTime * 1000);
	}

	/**
	 * An empty result means no printer is configured; tryConnectBT and the connection icon both
	 * check for it.
	 */
	private static String getDeviceAddressPrefs(Context context) {
		return PrefUtils.getStringValue(context, "printer_address", "");
	}

	private void showBingoView(int bingoId) {
		if (bingoId == 0) {
			bingoImage.setImageResource(R.drawable.ic_main_bingo);
		} else {
			bingoImage.setImageResource(R.drawable.ic_main_lose);
		}
		bingoImage.setVisibility(View.VISIBLE);
	}

	private void hideBingoView() {
		bingoImage.setVisibility(View.GONE);
	}

	private void initWheel(int id) {
		WheelView wheel = getWheel(id);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.setCyclic(true);
		wheel.setEnabled(false);
	}

	/**
	 * Same setup as initWheel(int) plus an interpolator; setupUI uses it for the third wheel with
	 * overshoot.
	 */
	private void initWheel(int id, Interpolator interpolator) {
		WheelView wheel = getWheel(id);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.setCyclic(true);
		wheel.setEnabled(false);
		wheel.setInterpolator(interpolator);
	}

	private WheelView getWheel(int id) {
		return findViewById(id);
	}

	private void mixWheel(int id, int velocity, int time) {
		WheelView wheel = getWheel(id);
		wheel.scroll(velocity, time);
	}

	private void stopAllWheels() {
		getWheel(R.id.slot_1).stopScrolling();
		getWheel(R.id.slot_2).stopScrolling();
		getWheel(R.id.slot_3).stopScrolling();
	}

	private void showProgressMessage(String msg) {
		pdPrintStatus = ProgressDialog.show(this, null, msg, true);
	}

	/**
	 * The action taken on OK depends on which message the dialog showed: a Bluetooth toggle for
	 * connect or disconnect, or the settings screen when no address is set.
	 */
	private void makeSureBtConnectingOperation(int msgId) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (msgId) {
					case R.string.msg_make_sure_connect_bt:
					case R.string.msg_make_sure_disconnect_bt:
						workControl.manualSwitchBT();
						break;
					case R.string.msg_make_sure_set_adress:
						startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
						break;
				}
			}
		};
		new AlertDialog.Builder(this)
				.setMessage(msgId)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void showDialogUnCancelable(String msg) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	private void showDialogUnCancelable(int resId) {
		new AlertDialog.Builder(this)
				.setMessage(resId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Read on every resume, so logo switches changed in settings show when the user returns.
	 */
	private void loadLogoSettings() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		ImageView motorBikeLogo = findViewById(R.id.ivMotorBike);
		ImageView logo3 = findViewById(R.id.ivLogo3);
		boolean switch_logo = sharedPref.getBoolean("switch_logo_handler", false);
		if (switch_logo) {
			motorBikeLogo.setVisibility(View.VISIBLE);
			logo3.setVisibility(View.VISIBLE);
		} else {
			motorBikeLogo.setVisibility(View.GONE);
			logo3.setVisibility(View.GONE);
		}
		ImageView bottomLogo = findViewById(R.id.ivBottomLogo);
		if (sharedPref.getBoolean("switch_logo_settings", true)) {
			bottomLogo.setVisibility(View.VISIBLE);
		} else {
			bottomLogo.setVisibility(View.GONE);
		}
	}
}
