package quavedor.printer.happyslot.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;
import quavedor.printer.happyslot.data.LotteryInfo;
import quavedor.printer.util.AssetUriParser;

/**
 * The wheels' items: one image per LotteryInfo, the chosen image where one is set, else the
 * built-in drawable.
 */
public class SlotMachineAdapter implements WheelViewAdapter {
    private static final String TAG = "SlotMachineAdapter";
    private final Context mContext;
    private final List<LotteryInfo> mLotteryInfos;

    public SlotMachineAdapter(Context context, List<LotteryInfo> lotteryInfos) {
        mContext = context;
        mLotteryInfos = lotteryInfos;
    }

    @Override
    public int getItemsCount() {
        return mLotteryInfos.size();
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(loadDrawable(mLotteryInfos.get(index)));
        return image;
    }

    /**
     * A file: URI is read from the assets or from the disk, as LotteryPreferenceFragment reads
     * it; anything else, or a file that can't be read, gives the built-in drawable.
     */
    private Drawable loadDrawable(LotteryInfo info) {
        String path = info.getImagePath();
        if (path != null) {
            Uri uri = Uri.parse(path);
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                try (InputStream is = AssetUriParser.isAssetUri(uri)
                        ? mContext.getAssets().open(AssetUriParser.toAssetPath(uri))
                        : new FileInputStream(uri.getPath())) {
                    Drawable image = Drawable.createFromStream(is, null);
                    if (image != null) {
                        return image;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "cannot read " + path);
                }
            }
        }
        return mContext.getResources().getDrawable(info.getDrawableId());
    }
}
