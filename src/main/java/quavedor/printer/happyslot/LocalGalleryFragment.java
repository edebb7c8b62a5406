/*
 * First screen of the local image picker. It shows a grid of images from the device. Tapping one
 * pushes a preview fragment onto the back stack with that image's path. The event callback is
 * taken from the LocalPicker singleton when the fragment is created. Any uCrop result delivered to
 * this fragment is passed to that callback as a success with the output URI, or a failure with the
 * error message.
 */
package quavedor.printer.happyslot;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yancy.gallerypick.loader.GlideImageLoader;
import com.yancy.gallerypick.loader.ImageLoader;
import com.yancy.gallerypick.utils.FileUtils;
import com.yancy.gallerypick.widget.SpaceItemDecoration;

import quavedor.printer.happyslot.adapter.LocalImageAdapter;

public class LocalGalleryFragment extends Fragment {
    private static final String TAG = "LocalGalleryFragment";
    private String mTitle;
    private LocalPickerActivity.LocalPickerEventCallback callback;
    private ImageLoader imageLoader = new GlideImageLoader();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once in onCreate, so the callback must be registered on LocalPicker before the
        // picker is started.
        callback = LocalPicker.getInstance().getCallback();
        // The title comes from the arguments set by the hosting activity. Arguments must be
        // present, or this throws.
        mTitle = getArguments().getString(LocalPicker.EXTRA_ARGUMENT_TITLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the crop request code reports success. A uCrop error reports
        // failure. Any other result, such as a plain cancel, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                // The crop output URI is read from the intent extra as a string and passed on
                // unchanged.
                final String resultUri = data.getStringExtra("com.yalantis.ucrop.OutputUri");
                if (callback != null) {
                    callback.onSuccess(resultUri);
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            if (callback != null) {
                callback.onFailed(UCrop.getError(data).getLocalizedMessage());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_local_gallery, container, false);
        setupViews(view);
        return view;
    }

    /**
     * setup all the views
     *
     * @param v view
     */
    private void setupViews(View v) {
        if (v == null) {
            return;
        }
        TextView tvTitle = v.findViewById(R.id.tvTitle);
        // Without a title, setup stops here. The back button, grid and adapter are then never
        // wired, and the screen shows only the empty layout.
        if (mTitle != null) {
            tvTitle.setText(mTitle);
        } else {
            Log.e(TAG, "Title not set.");
            return;
        }
        ImageView ivBack = v.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is delegated to the activity. With no fragment on the back stack here, that
                // closes the picker without reporting cancel.
                getActivity().onBackPressed();
            }
        });
        LocalImageAdapter adapter = new LocalImageAdapter(getActivity(), imageLoader);
        adapter.setOnItemClickListener(new LocalImageAdapter.onItemClickListener() {
            @Override
            public void onClick(LocalImageAdapter.ViewHolder holder, String imagePath) {
                startLocalPreview(imagePath);
            }
        });

        // The column count and item spacing come from integer resources, so they can differ by
        // screen configuration.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.gallery_span_count));
        RecyclerView recyclerView = v.findViewById(R.id.rvLocalImage);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(
                getResources().getInteger(R.integer.gallery_space), 1));
        recyclerView.setAdapter(adapter);
    }

    /**
     * start LocalSelectedFragment
     *
     * @param imagePath imagePath
     */
    private void startLocalPreview(String imagePath) {
        // The tapped path is passed to the preview under the same key it reads back in its
        // onCreate.
        Bundle bundle = new Bundle();
        bundle.putString(LocalPicker.EXTRA_RESULT_PATH, imagePath);

        LocalSelectedFragment localSelectedFragment = new LocalSelectedFragment();
        localSelectedFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Replace plus addToBackStack lets back, or the preview's back button, pop back to this
        // grid.
        fragmentTransaction.replace(R.id.frag_local_picker, localSelectedFragment, "local_selected_frag");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void startUCrop(String imagePath) {
        UCrop uCrop = UCrop.of(Uri.parse(imagePath), Uri.fromFile(FileUtils.getCorpFile("/Gallery/Pictures")));
        uCrop.useSourceImageAspectRatio().withMaxResultSize(468, 312);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        options.setMaxBitmapSize(640);
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.NONE);
        uCrop.withOptions(options);
        uCrop.start(getActivity(), this);
    }
}
