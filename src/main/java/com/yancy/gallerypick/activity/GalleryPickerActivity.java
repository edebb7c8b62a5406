/*
 * Shows a grid of JPEG images from MediaStore, grouped by parent folder, and lets the user pick
 * one or several images, take a new photo with the camera, or crop a single pick with uCrop.
 * Settings come from the shared GalleryPick config, and results go to its GalleryPickerCallback. A
 * CursorLoader in GalleryLoaderCallbacks queries the images, and parseData rebuilds folderInfoList
 * and photoInfoList, which the FolderAdapter and PhotoAdapter display. Sort menu items, folder
 * choices and finished camera scans all restart that loader with the config's current sort mode
 * and folder. Camera and crop results return through onActivityResult, and exit saves the folder
 * and sort mode before finishing.
 */
package com.yancy.gallerypick.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yancy.gallerypick.R;
import com.yancy.gallerypick.adapter.FolderAdapter;
import com.yancy.gallerypick.adapter.PhotoAdapter;
import com.yancy.gallerypick.bean.FolderInfo;
import com.yancy.gallerypick.bean.PhotoInfo;
import com.yancy.gallerypick.bean.PhotoInfoComparator;
import com.yancy.gallerypick.config.GalleryConfig;
import com.yancy.gallerypick.config.GalleryPick;
import com.yancy.gallerypick.utils.FileUtils;
import com.yancy.gallerypick.utils.UCropUtils;
import com.yancy.gallerypick.widget.FoldersPopupWindow;
import com.yancy.gallerypick.widget.SpaceItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryPickerActivity extends BaseActivity implements PhotoAdapter.OnCallBack {

    private static final String TAG = "GalleryPickerActivity";

    /**
     * Shared picker settings; the menu and folder code write the sort mode and last folder into it
     * through getBuilder().build() and read them back for the loader.
     */
    private GalleryConfig galleryConfig;
    private GalleryPickerCallback mHandlerCallBack;

    private LinearLayout btnGalleryPickCancel;
    private TextView tvGalleryFolder;
    private TextView tvFinish;
    private RecyclerView rvGalleryImage;


    private static final int REQUEST_CAMERA = 100;//相机的请求码
    private static final int RESULT_UCROP_ERROR = UCrop.RESULT_ERROR;//裁剪的结果返回代码，裁剪失败
    private static final int REQUEST_UCROP_CROP = UCrop.REQUEST_CROP;//裁剪的请求码

    /**
     * Holds the photo just captured by the camera or, in single-select crop mode, the picked
     * photo; either way it is the crop input and is read in handleCameraResult.
     */
    private File cameraTempFile;
    /**
     * Destination of the uCrop output, which becomes the only result when cropping succeeds.
     */
    private File cropTempFile;

    //denoted currently selected photos, can be multiple
    private ArrayList<String> resultPhoto;

    private List<FolderInfo> folderInfoList = new ArrayList<>();//photo list in different folders
    /**
     * Photos shown in the grid; PhotoAdapter is built on this list, so it is cleared and refilled
     * in place rather than replaced.
     */
    private List<PhotoInfo> photoInfoList = new ArrayList<>();

    private FolderAdapter folderAdapter;
    private PhotoAdapter photoAdapter;
    private FoldersPopupWindow foldersPopupWindow;
    private GalleryLoaderCallbacks galleryLoaderCallbacks;

    /**
     * Keys for the loader argument Bundles; the folder key is also the SharedPreferences key
     * written in exit.
     */
    private static String LOADER_ARGUMENT_SORT_BY = "sort_by";
    private static String LOADER_ARGUMENT_LAST_FOLDER_PATH = "last_folder_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_main);
        // The config must be read before initView, because setupAppBar checks multi-select; init
        // must follow initView, since it uses the views found there.
        galleryConfig = GalleryPick.getInstance().getConfig();
        initView();
        init();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Camera and uCrop results are handled here; other request codes only reach the
        // superclass.
        if(requestCode == REQUEST_CAMERA){
            handleCameraResult(resultCode, intent);
        }else if(requestCode == REQUEST_UCROP_CROP){
            handleCropResult(resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }



    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // With the folder popup open, Back only closes it and consumes the event; otherwise
            // exit saves state and finishes before the key is passed on.
            if (foldersPopupWindow != null && foldersPopupWindow.isShowing()) {
                foldersPopupWindow.dismiss();
                foldersPopupWindow = null;
                return true;
            }else{
                exit();
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu; the active sort mode's icon gets an XOR
        // white filter so it looks different from the inactive one, which is tinted white with
        // SRC_ATOP.
        MenuItem sortByDate = menu.findItem(R.id.menu_sort_by_date);
        PhotoInfoComparator.SORT_MODE sortMode = galleryConfig.getSortMode();
        if(sortMode.equals(PhotoInfoComparator.SORT_MODE.BY_DATE)){
            // mutate gives this icon its own drawable state, so the color filter does not spill
            // onto other uses of the same resource.
            Drawable drawable = getResources().getDrawable(R.drawable.gallery_ic_date_range_48px).mutate();
            drawable.setColorFilter(getResources().getColor(R.color.gallery_white), PorterDuff.Mode.XOR);
            sortByDate.setIcon(drawable);
        }else{
            Drawable drawable = getResources().getDrawable(R.drawable.gallery_ic_date_range_48px).mutate();
            drawable.setColorFilter(getResources().getColor(R.color.gallery_white), PorterDuff.Mode.SRC_ATOP);
            sortByDate.setIcon(drawable);
        }

        MenuItem sortByName = menu.findItem(R.id.menu_sort_by_name);
        if(sortMode.equals(PhotoInfoComparator.SORT_MODE.BY_NAME)){
            Drawable drawable = getResources().getDrawable(R.drawable.gallery_ic_list_48px).mutate();
            drawable.setColorFilter(getResources().getColor(R.color.gallery_white), PorterDuff.Mode.XOR);
            sortByName.setIcon(drawable);
        }else{
            Drawable drawable = getResources().getDrawable(R.drawable.gallery_ic_list_48px).mutate();
            drawable.setColorFilter(getResources().getColor(R.color.gallery_white), PorterDuff.Mode.SRC_ATOP);
            sortByName.setIcon(drawable);
        }
        return true;
    }


    /*******************
     * Action Bar
     ********************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both icons start with the plain white tint; onPrepareOptionsMenu then marks the active
        // sort mode.
        getMenuInflater().inflate(R.menu.gallery_menu_main, menu);
        MenuItem item = menu.findItem(R.id.menu_sort_by_date);
        Drawable drawable = getResources().getDrawable(R.drawable.gallery_ic_date_range_48px).mutate();
        drawable.setColorFilter(getResources().getColor(R.color.gallery_white), PorterDuff.Mode.SRC_ATOP);
        item.setIcon(drawable);

        MenuItem item2 = menu.findItem(R.id.menu_sort_by_name);
        Drawable drawable2 = getResources().getDrawable(R.drawable.gallery_ic_list_48px).mutate();
        drawable2.setColorFilter(getResources().getColor(R.color.gallery_white), PorterDuff.Mode.SRC_ATOP);
        item2.setIcon(drawable2);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_by_date) {
            // Building writes the new mode into the config; the loader restarts with it, and
            // invalidating the menu swaps the icon highlight.
            galleryConfig.getBuilder().sortMode(PhotoInfoComparator.SORT_MODE.BY_DATE).build();
            if(galleryLoaderCallbacks != null){
                galleryLoaderCallbacks.restartLoader(galleryConfig.getSortMode(), galleryConfig.getLastFolderPath());
            }
            invalidateOptionsMenu();
        }else if (item.getItemId() == R.id.menu_sort_by_name) {
            galleryConfig.getBuilder().sortMode(PhotoInfoComparator.SORT_MODE.BY_NAME).build();
            if(galleryLoaderCallbacks != null){
                galleryLoaderCallbacks.restartLoader(galleryConfig.getSortMode(), galleryConfig.getLastFolderPath());
            }
            invalidateOptionsMenu();
        }else if (item.getItemId() == android.R.id.home) {
            // The up arrow mirrors Back: an open folder popup is only closed, otherwise exit saves
            // state and finishes.
            if (foldersPopupWindow != null && foldersPopupWindow.isShowing()) {
                foldersPopupWindow.dismiss();
                foldersPopupWindow = null;
                return true;
            }
            exit();
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(@ColorInt int statusBarColor) {
        // Window.setStatusBarColor exists only from Lollipop on, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);
            }
        }
    }

    private void setupAppBar() {
        setStatusBarColor(ContextCompat.getColor(this, R.color.ucrop_color_statusbar));
        Toolbar toolbar = findViewById(R.id.gallery_toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.gallery_orange));
        toolbar.setTitleTextColor(getResources().getColor(R.color.gallery_white));
        toolbar.setNavigationIcon(R.mipmap.gallery_pick_back_white);

        tvGalleryFolder = findViewById(R.id.tvGalleryFolder);
        tvFinish = findViewById(R.id.tvFinish);
        // The finish button is shown only in multi-select mode; single picks return from
        // OnClickPhoto or the camera flow.
        if (galleryConfig.isMultiSelect()) {
            tvFinish.setVisibility(View.VISIBLE);
        } else {
            tvFinish.setVisibility(View.GONE);
        }

        // Making the toolbar the support action bar routes its navigation icon to
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }



    private void initView() {
        rvGalleryImage = findViewById(R.id.rvGalleryImage);
        setupAppBar();
    }

    private void init() {
        mHandlerCallBack = galleryConfig.getPickEventCallBack();

        // resultPhoto starts from the config's path list, so earlier picks show as selected and
        // are counted in the label, e.g. 2 of a maximum of 9.
        resultPhoto = galleryConfig.getPathList();
        tvFinish.setText(getString(R.string.gallery_finish, resultPhoto.size(), galleryConfig.getMaxSize()));
        tvFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping finish with nothing selected does nothing, so this button never sends
                // onSuccess an empty list.
                if (resultPhoto != null && resultPhoto.size() > 0) {
                    mHandlerCallBack.onSuccess(resultPhoto);
                    exit();
                }
            }
        });

        photoAdapter = new PhotoAdapter(this, photoInfoList);
        photoAdapter.setOnCallBack(this);
        photoAdapter.setSelectPhoto(resultPhoto);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, galleryConfig.getSpanCount());
        rvGalleryImage.setLayoutManager(gridLayoutManager);
        rvGalleryImage.addItemDecoration(new SpaceItemDecoration(galleryConfig.getSpanSpace(), 1));
        rvGalleryImage.setAdapter(photoAdapter);

        folderAdapter = new FolderAdapter(this, folderInfoList);
        folderAdapter.setOnClickListener(new FolderAdapter.OnClickListener() {
            @Override
            public void onClick(FolderInfo folderInfo) {
                // A null folder stands for the all-photos entry and is recorded as an empty
                // last-folder path, so parseData shows every photo.
                if(folderInfo == null){
                    tvGalleryFolder.setText(R.string.gallery_all_folder);
                    galleryConfig.getBuilder().lastFolderPath("").build();
                }else{
                    tvGalleryFolder.setText(folderInfo.name);
                    galleryConfig.getBuilder().lastFolderPath(folderInfo.path).build();
                }

                if (foldersPopupWindow != null && foldersPopupWindow.isShowing()) {
                    foldersPopupWindow.dismiss();
                    foldersPopupWindow = null;
                }

                // Reloading applies the new folder, and the grid scrolls to the top because the
                // old scroll position does not fit the new list.
                if(galleryLoaderCallbacks != null){
                    galleryLoaderCallbacks.restartLoader(galleryConfig.getSortMode(), galleryConfig.getLastFolderPath());
                }

                gridLayoutManager.scrollToPosition(0);
            }
        });

        tvGalleryFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the folder label closes an open popup; otherwise a new popup is
                // built around the shared folderAdapter.
                if (foldersPopupWindow != null && foldersPopupWindow.isShowing()) {
                    foldersPopupWindow.dismiss();
                    return;
                }
                foldersPopupWindow = new FoldersPopupWindow(GalleryPickerActivity.this, folderAdapter);
                foldersPopupWindow.showAsDropDown(tvGalleryFolder);
            }
        });

        galleryLoaderCallbacks = new GalleryLoaderCallbacks(this);
        // The first query uses the config's saved sort mode and folder; invalidateOptionsMenu
        // redraws the sort icons to match.
        galleryLoaderCallbacks.initLoader(galleryConfig.getSortMode(), galleryConfig.getLastFolderPath());
        invalidateOptionsMenu();
    }

    /*************************
     * Callback in photoAdapter
     ****************************/
    @Override
    public void OnClickCamera(List<String> photoSelected) {

        // The adapter's selection replaces resultPhoto before the camera opens, so in multi-select
        // mode handleCameraResult can append the new photo to it.
        resultPhoto.clear();
        resultPhoto.addAll(photoSelected);
        showCameraAction();
    }



    private void showCameraAction() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, the callback gets an error instead of a camera
        // screen.
        if (intent.resolveActivity(getPackageManager()) != null) {
            cameraTempFile = FileUtils.createTmpFile(this, galleryConfig.getSavePath());
            Uri uri;
            // From Nougat on, file URIs may not be passed to another app, so a FileProvider
            // content URI with read and write grants is used; older versions take a plain file
            // URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, galleryConfig.getProvider(), cameraTempFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(cameraTempFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The camera writes into cameraTempFile, which handleCameraResult reads when
            // REQUEST_CAMERA returns.
            startActivityForResult(intent, REQUEST_CAMERA);
        }else{
            mHandlerCallBack.onError(new Exception("no camera"));
        }
    }

    @Override
    public void OnClickPhoto(List<String> photoSelected) {
        // In multi-select mode only the label and selection change, and the user finishes with
        // tvFinish; single-select mode acts on the first selected path at once.
        tvFinish.setText(getString(R.string.gallery_finish, photoSelected.size(), galleryConfig.getMaxSize()));
        resultPhoto.clear();
        resultPhoto.addAll(photoSelected);
        if (!galleryConfig.isMultiSelect()) {
            if (resultPhoto != null && resultPhoto.size() > 0) {
                if (galleryConfig.isCrop()) {
                    // The gallery pick goes into cameraTempFile, so camera and gallery crops share
                    // one input field; the crop result is handled in handleCropResult.
                    cameraTempFile = new File(resultPhoto.get(0));
                    cropTempFile = FileUtils.getCorpFile(galleryConfig.getSavePath());
                    UCropUtils.start(this, cameraTempFile, cropTempFile);
                } else {
                    mHandlerCallBack.onSuccess(resultPhoto);
                    exit();
                }
            }
        }
    }



    void handleCameraResult(int resultCode, Intent data){
        // A cancelled capture, or a result with no pending temp file, is ignored.
        if (resultCode == RESULT_OK && cameraTempFile != null) {

            if(galleryLoaderCallbacks != null){
                // Scanning adds the new photo to MediaStore; when the scan completes, the loader
                // reloads so the photo appears in the grid.
                galleryLoaderCallbacks.scanFile(cameraTempFile.getPath());
            }

            // Single-select clears earlier picks so the result holds only this photo; with
            // cropping on, the result is sent later by handleCropResult.
            if (!galleryConfig.isMultiSelect()) {
                resultPhoto.clear();
                if (galleryConfig.isCrop()) {
                    cropTempFile = FileUtils.getCorpFile(galleryConfig.getSavePath());
                    UCropUtils.start(this, cameraTempFile, cropTempFile);
                    return;
                }
            }
            // In multi-select mode the capture is appended to the current selection, e.g. two
            // picked photos plus the capture return three paths.
            resultPhoto.add(cameraTempFile.getAbsolutePath());
            mHandlerCallBack.onSuccess(resultPhoto);
            exit();
        }
    }

    void handleCropResult(int resultCode, Intent data){
        // On success the crop output becomes the only result; a uCrop error is passed on with its
        // throwable, and any other result code, such as a cancel, does nothing.
        if (resultCode == RESULT_OK) {
            resultPhoto.clear();
            resultPhoto.add(cropTempFile.getAbsolutePath());
            mHandlerCallBack.onSuccess(resultPhoto);
            exit();
        }else if(resultCode == RESULT_UCROP_ERROR){
            //获取裁剪的异常信息
            Throwable throwable = UCrop.getError(data);
            mHandlerCallBack.onError(throwable);
        }
    }





    /**
     * Loads images through a CursorLoader and turns each result into folder groups and the grid
     * list, keeping the sort value and folder path taken from the loader arguments.
     */
    private class GalleryLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * parseData reads columns by their index in this array, so reordering it changes which
         * value goes where.
         */
        private final String[] IMAGE_PROJECTION = {//查询图片需要的数据列
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
        };
        private final String sortOrderByDate = MediaStore.Images.Media.DATE_ADDED + " DESC";
        private final String sortOrderByName = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
        /**
         * Only rows whose MIME type is image/jpeg are queried.
         */
        private final String selectString = MediaStore.Images.Media.MIME_TYPE + "='image/jpeg'";

        private Context mContext;

        /**
         * Holds the SORT_MODE ordinal: 0 selects date added, descending, and any other value
         * selects display name, ascending.
         */
        private int sortBy = 0;
        private String lastFolderPath = "";
        public GalleryLoaderCallbacks(Context context) {
            mContext = context;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Log.d(TAG, "onCreateLoader");
            // Arguments, when given, replace the stored sort and folder; lastFolderPath is kept
            // for parseData once the query returns.
            if (id == LOAD_PHOTO) {
                if(args != null){
                    sortBy = args.getInt(LOADER_ARGUMENT_SORT_BY, 0);
                    lastFolderPath = args.getString(LOADER_ARGUMENT_LAST_FOLDER_PATH, "");
                }

                //按添加时间逆序（最近的排在前面）或按名称排序
                return new CursorLoader(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, selectString, null, sortBy == 0? sortOrderByDate : sortOrderByName);
            }
            // Ids other than LOAD_PHOTO get no loader.
            return null;
        }



        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursorData) {
            Log.d(TAG, "onLoaderFinished");
            parseData(cursorData);
        }



        private void parseData(Cursor data) {
            // A null or empty cursor returns early and leaves the previous folders and photos in
            // place.
            if (data == null || data.getCount() <= 0)
                return;
            List<PhotoInfo> tmpPhotoInfoList = new ArrayList<>();
            // The folders are rebuilt on every load, so they take the new sort order and drop
            // photos that are gone.
            folderInfoList.clear();
            data.moveToFirst();//控制游标从头开始
            do {
                // These defaults remain for any column the cursor lacks; getColumnIndexOrThrow
                // then throws IllegalArgumentException, which is logged, and the row is still
                // added.
                String pathUrl = "";
                String displayName = "";
                long creatTime = 0;
                long size = 0;
                String mimeType = "";
                int width = 1;
                int height = 1;
                try {
                    pathUrl = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                    displayName = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                    creatTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                    size = data.getInt(data.getColumnIndexOrThrow(IMAGE_PROJECTION[4]));
                    mimeType = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[5]));
                    width = data.getInt(data.getColumnIndexOrThrow(IMAGE_PROJECTION[6]));
                    height = data.getInt(data.getColumnIndexOrThrow(IMAGE_PROJECTION[7]));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                PhotoInfo photoInfo = new PhotoInfo(pathUrl, displayName, creatTime);
                tmpPhotoInfoList.add(photoInfo);

                //加入文件夹
                File parentFile = new File(pathUrl).getParentFile();
                FolderInfo folderInfo = new FolderInfo();
                folderInfo.name = parentFile.getName();
                folderInfo.path = parentFile.getAbsolutePath();
                folderInfo.coverInfo = photoInfo;
                // The contains checks, which rely on FolderInfo and PhotoInfo equality, keep the
                // same folder or photo from being added twice.
                if (!folderInfoList.contains(folderInfo)) {
                    List<PhotoInfo> photoInfoList = new ArrayList<>();
                    photoInfoList.add(photoInfo);
                    folderInfo.photoInfoList = photoInfoList;
                    folderInfoList.add(folderInfo);
                } else {
                    FolderInfo folderInfo2 = folderInfoList.get(folderInfoList.indexOf(folderInfo));
                    if(!folderInfo2.photoInfoList.contains(photoInfo)){
                        folderInfo2.photoInfoList.add(photoInfo);
                    }
                }

            } while (data.moveToNext());



            //展示上次文件夹中的内容
            FolderInfo lastFolderInfo = null;

            // An empty path leaves lastFolderInfo null, which means all photos.
            if(!TextUtils.isEmpty(lastFolderPath)){
                File file = new File(lastFolderPath);
                lastFolderInfo = new FolderInfo();
                lastFolderInfo.name = file.getName();
                lastFolderInfo.path = file.getAbsolutePath();
            }

            // photoInfoList is cleared and refilled in place because photoAdapter holds it.
            photoInfoList.clear();
            try {
                // indexOf returns -1 when lastFolderInfo is null or not among the loaded folders,
                // and get(-1) throws an IndexOutOfBoundsException subtype, so both cases fall back
                // to all photos under the all-folders title.
                FolderInfo needFolderInfo = folderInfoList.get(folderInfoList.indexOf(lastFolderInfo));
                photoInfoList.addAll(needFolderInfo.photoInfoList);
                tvGalleryFolder.setText(needFolderInfo.name);
            }catch (NullPointerException e){
                Log.e(TAG, "lastFolderPath point to null");
                photoInfoList.addAll(tmpPhotoInfoList);
                tvGalleryFolder.setText(R.string.gallery_all_folder);
            }catch (IndexOutOfBoundsException e){
                Log.e(TAG, "lastFolderInfo was not found");
                photoInfoList.addAll(tmpPhotoInfoList);
                tvGalleryFolder.setText(R.string.gallery_all_folder);
            }

            photoAdapter.notifyDataSetChanged();//通知照片adapater 需要更新
        }


        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            Log.d(TAG, "onLoaderReset");
            // When the loader is reset, both lists are emptied.
            folderInfoList.clear();
            photoInfoList.clear();
        }



        private void scanFile(String filePath) {
            // Null or empty paths are skipped.
            if(filePath == null || TextUtils.isEmpty(filePath)){
                return;
            }
            MediaScannerConnection.scanFile(mContext,
                    new String[]{filePath},
                    new String[]{"image/jpeg"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // The scan callback can run off the main thread, so the loader restart
                            // is posted to the UI thread.
                            GalleryPickerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The config is read when the scan completes, so a sort or
                                    // folder change made in the meantime is kept.
                                    restartLoader(galleryConfig.getSortMode(), galleryConfig.getLastFolderPath());
                                }
                            });
                        }
                    });
        }

        /**
         * initLoader reuses an existing LOAD_PHOTO loader and ignores new arguments, so these
         * settings apply only on first creation; restartLoader below discards the old loader and
         * always applies them.
         */
        public void initLoader(PhotoInfoComparator.SORT_MODE mode, String lastFolderPath){
                Bundle bundle = new Bundle();
                bundle.putInt(LOADER_ARGUMENT_SORT_BY, mode.ordinal());
                bundle.putString(LOADER_ARGUMENT_LAST_FOLDER_PATH, lastFolderPath);
            getSupportLoaderManager().initLoader(LOAD_PHOTO, bundle, this);
        }

        public void restartLoader(PhotoInfoComparator.SORT_MODE mode, String lastFolderPath){
            Bundle bundle = new Bundle();
            bundle.putInt(LOADER_ARGUMENT_SORT_BY, mode.ordinal());
            bundle.putString(LOADER_ARGUMENT_LAST_FOLDER_PATH, lastFolderPath);
            getSupportLoaderManager().restartLoader(LOAD_PHOTO, bundle, this);
        }
    }



    /**
     * Single loader id shared by initLoader, restartLoader and the check in onCreateLoader.
     */
    private static final int LOAD_PHOTO = 1;


    private void exit(){
        // Saves the last folder path and the sort mode name to the default shared preferences with
        // apply, which writes in the background, then finishes the activity.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit()
                .putString(LOADER_ARGUMENT_LAST_FOLDER_PATH, galleryConfig.getLastFolderPath())
                .putString("sort_mode", galleryConfig.getSortMode().name())
                .apply();
        finish();
    }
}
