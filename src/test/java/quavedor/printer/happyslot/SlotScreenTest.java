package quavedor.printer.happyslot;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import kankan.wheel.widget.WheelView;
import quavedor.printer.standin.Host;
import quavedor.printer.standin.LoadingSoundPoolShadow;
import quavedor.printer.standin.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The slot screen from the app's start, with the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class SlotScreenTest {
    private StandInPrinter printer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.newProcess();
        printer = Host.savedPrinter();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private boolean startEnabled() {
        return activity.findViewById(R.id.btn_start).isEnabled();
    }

    private boolean connectedIcon() {
        ImageView icon = activity.findViewById(R.id.iv_bt_connect);
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_main_bt_on_selector;
    }

    private void awaitReady() {
        assertTrue("start never enabled", Host.runUntil(() -> startEnabled() && connectedIcon()));
    }

    private int wheel(int id) {
        return ((WheelView) activity.findViewById(id)).getCurrentItem();
    }

    private String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Starts a draw and waits for its result image or printing dialog. */
    private void draw() {
        activity.findViewById(R.id.ll_start).performClick();
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.bingo_pic).getVisibility() == View.VISIBLE
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    private int resultImage() {
        return shadowOf(((ImageView) activity.findViewById(R.id.bingo_pic)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheWheelsLogosAndBackground() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("switch_logo_handler", true).putBoolean("switch_logo_settings", false)
                .putString("setting_background", "0").commit();
        start();
        Host.runFor(100);
        for (int id : new int[]{R.id.slot_1, R.id.slot_2, R.id.slot_3}) {
            assertEquals(10, ((WheelView) activity.findViewById(id)).getViewAdapter().getItemsCount());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivMotorBike).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivLogo3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivBottomLogo).getVisibility());
        assertEquals(R.drawable.layout_bg,
                shadowOf(activity.findViewById(R.id.slot_main_bg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void autoConnectPollsTheStatusAndReconnects() {
        start();
        awaitReady();
        printer.setStatus(StandInPrinter.COVER_OPEN);
        assertTrue(Host.runUntil(() -> !startEnabled()));
        printer.setStatus(StandInPrinter.ONLINE);
        assertTrue(Host.runUntil(this::startEnabled));

        printer.setAnswering(false);
        assertTrue(Host.runUntil(() -> !connectedIcon() && !startEnabled()));
        printer.setAnswering(true);
        awaitReady();
        assertEquals(2, printer.getConnects());
    }

    @Test
    public void aWinStopsOnThreeEqualImagesAndPrintsItsLayout() {
        start();
        awaitReady();
        printer.addDraw(true, 4, 9, true, 3);
        draw();
        assertEquals(R.drawable.ic_main_bingo, resultImage());
        assertEquals(3, wheel(R.id.slot_1));
        assertEquals(3, wheel(R.id.slot_2));
        assertEquals(3, wheel(R.id.slot_3));
        assertFalse(startEnabled());
        SoundPool sounds = ReflectionHelpers.getField(BellHelper.getInstance(activity), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.bingo_image));
        assertFalse("the wheel-stop sound is off by default", shadowOf(sounds).wasResourcePlayed(R.raw.wheel_stop));
        assertTrue(Host.runUntil(this::startEnabled));
        List<String> commands = printer.getCommands();
        int print = commands.indexOf("PLE 3");
        assertEquals("DLT", commands.get(commands.lastIndexOf("PL 1") + 1));
        // Two polls report Printing; each of the two waits then needs two online readings.
        assertEquals(6, commands.size() - print - 1);
        assertEquals(View.GONE, activity.findViewById(R.id.bingo_pic).getVisibility());
    }

    @Test
    public void aLossNeverStopsOnThreeEqualImages() {
        start();
        awaitReady();
        // A win whose prize is outside 1..10 is shown as a loss too.
        for (int prize : new int[]{0, 11}) {
            printer.addDraw(prize > 0, prize, 5, true, 0);
            draw();
            assertEquals(R.drawable.ic_main_lose, resultImage());
            assertFalse(wheel(R.id.slot_1) == wheel(R.id.slot_2) && wheel(R.id.slot_2) == wheel(R.id.slot_3));
            assertTrue(Host.runUntil(this::startEnabled));
        }
    }

    @Test
    public void aDrawNotToShowPrintsBehindTheProgressDialog() {
        start();
        awaitReady();
        printer.addDraw(true, 1, 5, false, 2);
        draw();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, activity.findViewById(R.id.bingo_pic).getVisibility());
        assertEquals(0, wheel(R.id.slot_1));
        assertTrue(Host.runUntil(() -> !dialog.isShowing() && startEnabled()));
        assertTrue(printer.getCommands().contains("PLE 2"));
    }

    @Test
    public void errorRepliesEndInTheirMessages() {
        start();
        awaitReady();
        Object[][] cases = {
                {"1,1,4,0,9,1\u0003", R.string.msg_cmd_return_error_format},
                {"1,1,4\r\n", R.string.msg_cmd_params_missing},
                {"1,x,4,0,9,1\r\n", R.string.msg_cmd_return_error_format},
                {"0,1,0,0,0,1\r\n", R.string.msg_lottery_finished},
        };
        for (Object[] c : cases) {
            printer.addRawDrawReply((String) c[0]);
            activity.findViewById(R.id.ll_start).performClick();
            String message = activity.getString((Integer) c[1]);
            assertTrue(message, Host.runUntil(() -> message.equals(lastDialogMessage())));
            assertTrue(Host.runUntil(this::startEnabled));
        }
        printer.setPrintReply("1,0,0");
        printer.addDraw(true, 2, 5, true, 1);
        activity.findViewById(R.id.ll_start).performClick();
        String noMatch = activity.getString(R.string.msg_lottery_no_match);
        assertTrue(Host.runUntil(() -> noMatch.equals(lastDialogMessage())));
        assertNotEquals(-1, printer.getCommands().indexOf("PLE 1"));
    }

    @Test
    public void soundsPlayFromTheLoadedPoolUntilReleased() {
        BellHelper bells = BellHelper.getInstance(RuntimeEnvironment.getApplication());
        bells.loadSoundEffectSettings();
        bells.loadSoundEffects();
        Host.runFor(10);
        SoundPool loaded = ReflectionHelpers.getField(bells, "soundPool");
        bells.loadSoundEffects();
        assertEquals(1, bells.play(BellHelper.KEY_START));
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(bells, "soundPool")).wasResourcePlayed(R.raw.wheel_start));

        bells.needReload();
        bells.loadSoundEffects();
        assertTrue("the replaced pool is released", ((LoadingSoundPoolShadow) Shadow.extract(loaded)).isReleased());
        bells.releaseBells();
        assertEquals(0, bells.play(BellHelper.KEY_START));
    }

    @Test
    public void connectButtonAsksThenDisconnectsAndConnects() {
        start();
        awaitReady();
        activity.findViewById(R.id.iv_bt_connect).performClick();
        assertEquals(activity.getString(R.string.msg_make_sure_disconnect_bt), lastDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> !connectedIcon() && !startEnabled()));
        Host.runFor(2000);
        assertFalse("reconnected by itself", connectedIcon());

        activity.findViewById(R.id.iv_bt_connect).performClick();
        assertEquals(activity.getString(R.string.msg_make_sure_connect_bt), lastDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitReady();
    }

    @Test
    public void connectButtonWithoutAPrinterOffersTheSettings() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        start();
        activity.findViewById(R.id.iv_bt_connect).performClick();
        assertEquals(activity.getString(R.string.msg_make_sure_set_adress), lastDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(10);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
