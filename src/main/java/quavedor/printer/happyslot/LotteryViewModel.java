/*
 * Holds the ten lottery levels for the UI as LiveData, rebuilding them from bundled drawables and
 * stored image paths each time they are requested. getLotteriesInfo creates the LiveData, then
 * loadLotteriesInfo rebuilds infoList for levels 1 to 10, publishes it, and applies the image path
 * saved under each preference key. It then starts a background thread that reads printer lottery
 * strings and merges their probability settings into the same list. Because that one infoList
 * instance is both the LiveData value and the merge target, background updates are published with
 * postValue, and isPending skips a new printer read while one is running.
 */
package quavedor.printer.happyslot;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import quavedor.printer.happyslot.data.LotteryInfo;

public class LotteryViewModel extends AndroidViewModel {

    private static final String TAG = "LotteryViewModel";

    /**
     * Created lazily in getLotteriesInfo; loadDefaultDrawable and findLotteryInfoByKey dereference
     * it, so getLotteriesInfo must be the first call into this class.
     */
    private MutableLiveData<List<LotteryInfo>> lotteriesInfo;

    private List<String> lotteryFromPrinter = null;

    private List<LotteryInfo> infoList = null;

    private boolean isLoaded = false;

    // 正在更新 Lottery 資訊
    private boolean isPending = false;

    /**
     * The default shared preferences, the same store the lottery preference screen reads image
     * paths from.
     */
    private SharedPreferences prefsLotInfo = null;

    public LotteryViewModel(Application app) {
        super(app);

        lotteryFromPrinter = new ArrayList<>();
        infoList = new ArrayList<>();

        prefsLotInfo = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
    }

    public LiveData<List<LotteryInfo>> getLotteriesInfo() {
        // Created once per ViewModel, so observers keep the same LiveData across repeated calls.
        if( lotteriesInfo == null ) {
            lotteriesInfo = new MutableLiveData<>();
        }

        // 每次取得時都重新 Load
        loadLotteriesInfo();

        // By now loadDefaultDrawable has already set the value synchronously; printer data, if
        // any, arrives later through postValue.
        return lotteriesInfo;
    }

    // 一開始 Load
    private void loadLotteriesInfo() {
        // Load 預設圖片
        loadDefaultDrawable();

        // 從 Preference 設定讀取 wheels 設定
        loadLotteryPreferences();

        // The defaults must be loaded first, because the later steps look up entries in the list
        // that step builds.
        loadLotteryStringFromPrinter();
    }

    private void loadLotteryPreferences() {
        String[] prefsKeys = getApplication().getResources().getStringArray(R.array.prefs_lottery_keys);
        for( String key : prefsKeys ) {
            String imagePath = prefsLotInfo.getString( key, "default" );
            // "default" is returned when the key has never been stored, and it is mapped to a null
            // image path.
            if( imagePath.equals("default") ) {
                // 沒有更新圖片
                updateLotteryInfo( findLotteryInfoByKey(key) , null ) ;
            } else {
                updateLotteryInfo( findLotteryInfoByKey(key) , imagePath ) ;
            }
        }
    }

    /**
     * "lot_level7" gives level 7; a suffix that isn't a number leaves level 0, which matches none
     * of the levels 1 to 10, so null is returned.
     */
    private LotteryInfo findLotteryInfoByKey(@NonNull String key) {
        int level = 0;
        try {
            if( key.contains("lot_level") ) {
                level = Integer.parseInt(key.replace("lot_level", ""));
            }
        } catch (NumberFormatException ignore) {
        }

        // find
        for( LotteryInfo info : lotteriesInfo.getValue() ) {
            if( info.getLevel() == level ) {
                return info;
            }
        }
        return null;
    }

    private void updateLotteryInfo(@NonNull LotteryInfo info, @NonNull String imagePath) {
        info.setImagePath(imagePath);
    }

    private void loadDefaultDrawable() {
        int[] drawableIDs = {
                R.drawable.ic_wheel_1tou, R.drawable.ic_wheel_2tou, R.drawable.ic_wheel_3tou, R.drawable.ic_wheel_4tou,
                R.drawable.ic_wheel_5tou, R.drawable.ic_wheel_6tou, R.drawable.ic_wheel_7tou, R.drawable.ic_wheel_8tou,
                R.drawable.ic_wheel_9tou, R.drawable.ic_wheel_10tou
        };

        // Cleared before refilling so repeated loads don't accumulate entries; the same list
        // instance is published again.
        infoList.clear();
        for( int i = 0; i < drawableIDs.length ; i++ ) {
            LotteryInfo info = new LotteryInfo();
            info.setLevel(i+1);
            info.setDrawableId(drawableIDs[i]);

            infoList.add(info);
        }
        // LiveData.setValue must be called on the main thread, so getLotteriesInfo must be called
        // from there too.
        lotteriesInfo.setValue(infoList);
    }

    /**
     * 在背景執行緒讀取印表機的抽獎資訊並更新 infoList
     */
    private void loadLotteryStringFromPrinter() {
        // Skips starting a second printer read while an earlier thread has not finished.
        if( isPending ) return;

        isPending = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                lotteryFromPrinter = getLotInfoFromPrinter();
                if( lotteryFromPrinter.size() > 0 ) {
                    for( String str : lotteryFromPrinter ) {
                        LotteryInfoInPrinter fromPrinter = new LotteryInfoInPrinter();
                        if( parseLotteryInfo(str, fromPrinter)) {
                            updateLotteryInfo(fromPrinter);
                        }
                    }
                    // postValue is used because this runs off the main thread, and only when
                    // strings were received; otherwise the value published earlier stands.
                    lotteriesInfo.postValue(infoList);
                }
                isPending = false;
            }
        }).start();
    }

    /**
     * Update lotteryInfo of data from infoList
     * @param fromPrinter Data from printer
     */
    private void updateLotteryInfo(LotteryInfoInPrinter fromPrinter) {
        if( infoList == null ) return;
        if( fromPrinter == null ) {
            Log.e(TAG, "fromPrinter is null!");
            return;
        }

        // Every entry whose level matches is updated, and a printer level with no matching entry
        // is ignored.
        for( LotteryInfo info : infoList ) {
            if( info.getLevel() == fromPrinter.level ) {
                info.setByProbability(fromPrinter.byProbability);
                info.setProbability(fromPrinter.probability);
            }
        }
    }

    private List<String> getLotInfoFromPrinter() {
        List<String> lotInfoStrings = new ArrayList<>();
        return lotInfoStrings;
    }

    /**
     * 解析從印表機傳回來的抽獎資訊字串
     * @param infoStr 抽獎資訊
     * @param info Lottery info
     */
    private boolean parseLotteryInfo(String infoStr, LotteryInfoInPrinter info) {
        if( infoStr == null || info == null ) return false;
        // The expected form is "level,byProbability,probability,delayTime", e.g. "3,true,25,500"
        // gives level 3, by probability, 25 and a delay of 500. Fewer than four fields is rejected
        // and extra fields are ignored. parseBoolean gives false for anything but "true" in any
        // case, and a non-numeric number field throws NumberFormatException.
        String[] params = infoStr.split(",");
        if( params.length < 4 ) return false;
        info.level          = Integer.parseInt(params[0]);
        info.byProbability  = Boolean.parseBoolean(params[1]);
        info.probability    = Integer.parseInt(params[2]);  //機率
        info.delayTime      = Integer.parseInt(params[3]);  //延遲時間

        // Just Debug
        Log.d(TAG, info.toString());
        return true;
    }

    @Override
    protected void onCleared() {
        // Empties the lists when the owner is gone for good.
        super.onCleared();
        infoList.clear();
        lotteryFromPrinter.clear();
        isLoaded = false;
    }

    /**
     * One record parsed from the printer; only level, byProbability and probability are copied
     * into LotteryInfo.
     */
    private class LotteryInfoInPrinter {
        int level;              //等級
        boolean byProbability;  //是否要用"機率"來執行
        int probability;        //機率
        int delayTime;          //延遲時間

        @Override
        public String toString() {
            return "LotteryInfoInPrinter{" +
                    "level=" + level +
                    ", byProbability=" + byProbability +
                    ", probability=" + probability +
                    ", delayTime=" + delayTime +
                    '}';
        }
    }
}
