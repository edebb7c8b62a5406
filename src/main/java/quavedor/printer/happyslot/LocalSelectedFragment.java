/*
 * Preview step of the local image picker. It shows the chosen image, whose path comes from its
 * arguments, at a size fitted to the screen height. The done button reports that path to the
 * LocalPicker callback and closes the activity. The back button returns to the gallery grid if the
 * grid is on the back stack.
 */
package quavedor.printer.happyslot;

import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yancy.gallerypick.loader.GlideImageLoader;
import com.yancy.gallerypick.loader.ImageLoader;
import com.yancy.gallerypick.utils.ScreenUtils;
import com.yancy.gallerypick.widget.GalleryImageView;

import quavedor.printer.util.ContextUtils;

public class LocalSelectedFragment extends Fragment {
    private static final String TAG = "LocalSelectedFragment";
    private final ImageLoader loader = new GlideImageLoader();
    private String resultPath;
    private LocalPickerActivity.LocalPickerEventCallback callback;
    private int previewWidth;
    private int previewHeight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here, so a callback registered on LocalPicker after this fragment was created
        // is not seen.
        callback = LocalPicker.getInstance().getCallback();
        resultPath = getArguments().getString(LocalPicker.EXTRA_RESULT_PATH);
        // Computed before onCreateView, since setupViews passes these sizes to the image loader.
        calculateCropWidthAndHeight(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_local_selected, container, false);
        setupViews(view);
        return view;
    }

    void setupViews(View v) {
        //ivBack
        ImageView ivBack = v.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the grid and the pick goes on. Cancel is reported only with no
                // grid to return to, where the fragment stays visible.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        //tvTitle
        TextView tvTitle = v.findViewById(R.id.tvTitle);

        //ivDone
        ImageView ivDone = v.findViewById(R.id.ivDone);
        // mutate gives this view its own drawable state, so the white tint does not change other
        // users of the same resource.
        Drawable mDrawableDone = ContextCompat.getDrawable(getActivity(), R.drawable.ucrop_ic_done);
        mDrawableDone = mDrawableDone.mutate();
        mDrawableDone.setColorFilter(getActivity().getResources().getColor(R.color.gallery_white), PorterDuff.Mode.SRC_ATOP);
        ivDone.setImageDrawable(mDrawableDone);
        ivDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSuccess(resultPath);
                }
                // Finishing the activity ends the whole pick, including the grid underneath.
                getActivity().finish();
            }
        });
        //ivPreview
        GalleryImageView ivPreview = v.findViewById(R.id.ivPreview);
        // The path is loaded as given, at the size from calculateCropWidthAndHeight.
        loader.displayImage(getActivity(), resultPath, ivPreview, previewWidth, previewHeight);
    }

    /**
     * Height is the screen height minus the status bar and 70 dp. Width is 3:2 of that, with
     * multiplication before integer division. For example, a 1920 px screen with a 72 px status
     * bar and 70 dp at 210 px gives 1638 in height and 1638 * 3 / 2 = 2457 in width.
     */
    void calculateCropWidthAndHeight(Context context) {
        previewHeight = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusHeight(context) - ContextUtils.dpToPixel(70);
        previewWidth = previewHeight * 3 / 2;
    }
}
