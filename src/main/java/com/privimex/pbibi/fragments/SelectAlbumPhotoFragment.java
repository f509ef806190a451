/*
 * Lets the user pick photos from the device's image store, grouped by folder. initView reads every
 * non-GIF image row from MediaStore and groups the paths into ImageFileInfo folders through
 * addImageFile. It then sorts the folders by name and opens the first one under DCIM, or else the
 * first folder. The grid shows one folder's ImageInfo items and the list switches folders; both
 * use the same ImageInfo objects, so selection flags survive a folder switch. For CAR, LISCENSE
 * and AVATER types a tap hands one file to CutPhotoFragment through DataManger, while POST keeps a
 * multi-selection that tvNext copies into DataManger's shared file list before going back.
 */
package com.privimex.pbibi.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.utils.Utils;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.adapters.ImageFileAdapter;
import com.privimex.pbibi.adapters.ShowImagesAdapter;
import com.privimex.pbibi.adapters.ViewHolder;
import com.privimex.pbibi.manager.DataManger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

/***
 * 选择图片Fragment
 * 个人头像(AVATER)&汽车图片(CAR)只能单选
 * POST可以多选,最多9张
 */
public class SelectAlbumPhotoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Absolute DCIM path, built once at class load; folder keys containing it decide which folder
     * opens first.
     */
    private static final String DCIM_PATH = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM;
    /**
     * One of the SELECT_PHOTO_FOR_* values, read from the arguments in initView; it decides which
     * buttons show and what a grid tap does.
     */
    private int mSelectPhotoType;
    private ShowImagesAdapter mImagesAdapter;
    /**
     * Passed under SELECT_PHOTO_TYPE: CAR, LISCENSE and AVATER leave the screen on the first grid
     * tap, while POST toggles a multi-selection.
     */
    public static final int SELECT_PHOTO_FOR_CAR = 0;
    public static final int SELECT_PHOTO_FOR_POST = 1;
    public static final int SELECT_PHOTO_FOR_AVATER = 2;
    public static final int SELECT_PHOTO_FOR_LISCENSE = 3;

    public static final String SELECT_PHOTO_TYPE = "select_photo_type";
    /**
     * Folders found in the image store, sorted by name after loading; the folder list adapter and
     * the grid both index into this list.
     */
    private ArrayList<ImageFileInfo> mImageFileInfos = new ArrayList<>();
    /**
     * Last image tapped in AVATER mode, read by the preview button.
     */
    private ImageInfo mSelectImageInfo;
    /**
     * POST selection: restored entries first, then new picks in tap order. It is created lazily,
     * so null means nothing selected.
     */
    private ArrayList<ImageInfo> mSelectImageInfos;

    /**
     * Returns the list in DataManger's data slot, first storing an empty list there if the slot is
     * null; the cast assumes the slot holds files. Changes to the returned list change the shared
     * one.
     */
    private ArrayList<File> getSelectPhotos() {
        if (DataManger.getInstance().getData() == null) {
            DataManger.getInstance().setData(new ArrayList<File>());
        }
        return (ArrayList<File>) DataManger.getInstance().getData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_select_album_photos;
    }

    @Override
    protected void initView(View mView) {
        // Defaults to CAR when the argument is missing; getArguments itself must not be null.
        mSelectPhotoType = getArguments().getInt(SELECT_PHOTO_TYPE, SELECT_PHOTO_FOR_CAR);
        String[] mProjection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE};
        // No selection or sort order is given, so every image row comes back in the provider's
        // default order.
        mCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mProjection, null, null, null);
        // getColumnIndexOrThrow throws if a column is absent, so a missing column fails here
        // instead of yielding -1 later.
        int dataIdx = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int bucketDisplayNameIdx = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        int mimeTypeIdx = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
        //倒序遍历
        mCursor.moveToLast();
        // Walks from the last row to the first. The count test only keeps an empty cursor out, and
        // both branches leave through break at the first row, so each row is visited once.
        while (mCursor.getCount() > 0) {
            String mimeType = mCursor.getString(mimeTypeIdx);
            // GIF rows are stepped over without being grouped, so no folder receives them.
            if (mimeType.equals("image/gif")) {
                //gif忽略
                if (!mCursor.isFirst()) {
                    mCursor.moveToPrevious();
                    continue;
                } else {
                    break;
                }
            } else {
                String path = mCursor.getString(dataIdx);
                String displayName = mCursor.getString(bucketDisplayNameIdx);
                // The folder key is everything before the first "/<bucket>/" in the path, plus
                // "/<bucket>". For example, "/storage/emulated/0/DCIM/Camera/a.jpg" with bucket
                // "Camera" gives "/storage/emulated/0/DCIM/Camera". The bucket is matched as plain
                // text, so a name such as "Trip (2)" splits the same way.
                String lastFileAbsoluteName = path.split(Pattern.quote("/" + mCursor.getString(bucketDisplayNameIdx) + "/"))[0] + "/" + displayName;
                addImageFile(lastFileAbsoluteName, path);
                if (!mCursor.isFirst()) {
                    mCursor.moveToPrevious();
                } else {
                    break;
                }
            }
        }
        //释放资源
        if (mCursor != null && !mCursor.isClosed()) {
            // Every row is already copied into ImageFileInfo objects, so the cursor can be closed
            // here; onDestroy handles a cursor still open.
            mCursor.close();
            mCursor = null;
        }
        // Sorting happens after grouping, so the index found below refers to sorted order.
        Collections.sort(mImageFileInfos, new SortByFileName());
        // With no images, neither grid nor folder list is set up and both adapters stay null.
        if (!Utils.isListNullOrEmpty(mImageFileInfos)) {
            int initOpenIndex = 0;
            for (int i = 0; i < mImageFileInfos.size(); i++) {
                ImageFileInfo o = mImageFileInfos.get(i);
                // Example: if external storage is /storage/emulated/0, the key
                // /storage/emulated/0/DCIM/Camera contains DCIM_PATH and opens first if no earlier
                // sorted key does; with no match, index 0 opens.
                if (o.imageLastFileAbsoluteName.contains(DCIM_PATH)) {
                    initOpenIndex = i; //Camera优先
                    break;
                }
            }
            initGridView(initOpenIndex);
            initListView(initOpenIndex);
        }
        mView.findViewById(R.id.ivBack).setOnClickListener(this);
        // Single-choice types have no next or preview buttons, since a grid tap moves on at once.
        if (mSelectPhotoType == SELECT_PHOTO_FOR_CAR || mSelectPhotoType == SELECT_PHOTO_FOR_AVATER || mSelectPhotoType == SELECT_PHOTO_FOR_LISCENSE) {
            mView.findViewById(R.id.tvNext).setVisibility(View.GONE);
            mView.findViewById(R.id.tvPreview).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.tvNext).setVisibility(View.VISIBLE);
            // In POST mode the bottom bar is hidden and the next button takes its place; resetNext
            // then drives the preview button's visibility.
            mView.findViewById(R.id.llBottom).setVisibility(View.GONE);
            mView.findViewById(R.id.tvPreview).setOnClickListener(this);
            mView.findViewById(R.id.tvNext).setOnClickListener(this);
        }
        // The dim overlay starts hidden and is shown only while the folder list is open.
        mView.findViewById(R.id.alphaView).setVisibility(View.GONE);
        mView.findViewById(R.id.llAlbum).setOnClickListener(this);
        mView.findViewById(R.id.alphaView).setOnClickListener(this);

    }

    private ImageFileAdapter mImageFileAdapter;

    private void initListView(int initOpenIndex) {
        final ListView listView = (ListView) getView().findViewById(R.id.list);
        mImageFileAdapter = new ImageFileAdapter(getActivity());
        listView.setAdapter(mImageFileAdapter);
        mImageFileAdapter.setDataList(mImageFileInfos);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was given mImageFileInfos itself, so the row position indexes that
                // list directly.
                ImageFileInfo item = mImageFileInfos.get(position);
                TextView tvAlbum = (TextView) getView().findViewById(R.id.tvAlbum);
                tvAlbum.setText(item.imageLastFileName);
                // Swaps the grid to the tapped folder; because ImageInfo objects are shared, ticks
                // made in other folders stay set.
                mImagesAdapter.setDataList(item.imageInfoList);
                listView.setVisibility(View.GONE);
                getView().findViewById(R.id.alphaView).setVisibility(View.GONE);
            }
        });
        TextView tvAlbum = (TextView) getView().findViewById(R.id.tvAlbum);
        // initListView runs only for a non-empty list, so the empty branch is just a guard.
        tvAlbum.setText(mImageFileInfos.isEmpty() ? "" : mImageFileInfos.get(initOpenIndex).imageLastFileName);
    }

    /**
     * Held as a field so onDestroy can close a cursor that initView left open.
     */
    private Cursor mCursor;

    /***
     * 填充数据
     */
    private void addImageFile(String lastFileAbsoluteName, String path) {
        // Linear search by folder key. A known key gets the image appended, so each folder keeps
        // the backward row order of initView.
        for (ImageFileInfo o : mImageFileInfos) {
            if (o.imageLastFileAbsoluteName.equals(lastFileAbsoluteName)) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.path = new File(path);
                o.imageInfoList.add(imageInfo);
                return;
            }
        }
        ArrayList<ImageInfo> list = new ArrayList<>();
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.path = new File(path);
        list.add(imageInfo);
        ImageFileInfo im = new ImageFileInfo();
        im.imageLastFileAbsoluteName = lastFileAbsoluteName;
        im.imageInfoList = list;
        // The display name is the key's last segment, e.g. Camera for
        // /storage/emulated/0/DCIM/Camera.
        String[] sourceStrArray = lastFileAbsoluteName.split("/");
        im.imageLastFileName = sourceStrArray[sourceStrArray.length - 1];
        mImageFileInfos.add(im);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Leaving full screen on hide needs the host activity to be a BaseActivity, or the cast
        // fails.
        if (hidden) {
            ((BaseActivity) getActivity()).setScreenFull(false);
        }
    }

    /***
     * 初始化数据
     */
    private void initGridView(int initOpenIndex) {
        GridView gridView = (GridView) getView().findViewById(R.id.gridView);
        mImagesAdapter = new ShowImagesAdapter(getActivity());
        mImagesAdapter.setSelectPhotoType(mSelectPhotoType);
        gridView.setAdapter(mImagesAdapter);
        // The opened folder is fetched first, but the grid gets its data only after flags are
        // restored below, so the first draw already shows them.
        ArrayList<ImageInfo> imageInfoList = mImageFileInfos.get(initOpenIndex).imageInfoList;
        // The earlier selection is restored from the shared list for the images of every folder,
        // folder by folder, so mSelectImageInfos starts with all of them.
        if (mSelectPhotoType == SELECT_PHOTO_FOR_POST) {
            ArrayList<File> sl = getSelectPhotos();
            ArrayList<ImageInfo> allImageInfos = new ArrayList<>();
            for (ImageFileInfo folder : mImageFileInfos) {
                allImageInfos.addAll(folder.imageInfoList);
            }
            if (!Utils.isListNullOrEmpty(sl) && !Utils.isListNullOrEmpty(allImageInfos)) {
                // Each image is matched by absolute path against the saved files. The break stops
                // at the first match, so an image is added at most once even if the saved list
                // repeats a path.
                for (ImageInfo o1 : allImageInfos) {
                    for (File o2 : sl) {
                        if (o1.path.getAbsolutePath().equals(o2.getAbsolutePath())) {
                            o1.isSelected = true;
                            if (mSelectImageInfos == null)
                                mSelectImageInfos = new ArrayList<>();
                            mSelectImageInfos.add(o1);
                            break;
                        }
                    }
                }
            }
            // Sets the next label and preview button to the restored count, e.g. a count of 3 when
            // three saved files were found.
            resetNext();
        }
        mImagesAdapter.setDataList(imageInfoList);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell's ImageInfo is read from its tag under R.id.select_image_info rather
                // than by position; a cell without that tag is ignored.
                ImageInfo selectImageInfo = (ImageInfo) view.getTag(R.id.select_image_info);
                if (selectImageInfo != null) {
                    if (mSelectPhotoType == SELECT_PHOTO_FOR_CAR) {
                        // Single-choice types store the file in DataManger's second slot and open
                        // CutPhotoFragment; cut_photo_type is 1 for CAR, 3 for LISCENSE and 0 for
                        // AVATER.
                        DataManger.getInstance().setData2(selectImageInfo.path);
                        Bundle bundle = new Bundle();
                        bundle.putInt("cut_photo_type", 1);
                        gotoPager(CutPhotoFragment.class, bundle);
                    } else if (mSelectPhotoType == SELECT_PHOTO_FOR_LISCENSE) {
                        DataManger.getInstance().setData2(selectImageInfo.path);
                        Bundle bundle = new Bundle();
                        bundle.putInt("cut_photo_type", 3);
                        gotoPager(CutPhotoFragment.class, bundle);
                    } else if (mSelectPhotoType == SELECT_PHOTO_FOR_AVATER) {
                        // Only AVATER remembers and marks the tapped image, for the preview
                        // button.
                        mSelectImageInfo = selectImageInfo;
                        mSelectImageInfo.isSelected = true;
                        DataManger.getInstance().setData2(mSelectImageInfo.path);//保存选择的图片
                        Bundle bundle = new Bundle();
                        bundle.putInt("cut_photo_type", 0);
                        gotoPager(CutPhotoFragment.class, bundle);
                    } else if (mSelectPhotoType == SELECT_PHOTO_FOR_POST) {
                        if (mSelectImageInfos == null) {
                            mSelectImageInfos = new ArrayList<>();
                        }
                        // The limit blocks only new picks. With MAX_SELECT_PHOTOS already chosen,
                        // tapping an unselected image shows the toast, while tapping a selected
                        // one still clears it.
                        if (mSelectImageInfos.size() == EditPostFragment.MAX_SELECT_PHOTOS && !selectImageInfo.isSelected) {//最多选择9张
                            Toast.makeText(getActivity(), getString(R.string.max_select_photos), Toast.LENGTH_SHORT).show();
                        } else {
                            //选择和不选择这张图
                            selectImageInfo.isSelected = !selectImageInfo.isSelected;
                            // Updates the tick icon on the tapped view itself instead of
                            // refreshing the whole adapter.
                            ImageView ivSelect = ViewHolder.getViewById(view, R.id.ivSelect);
                            ivSelect.setImageResource(selectImageInfo.isSelected ? R.drawable.choose : R.drawable.not_choose);
                            // ImageInfo does not override equals, so contains and remove compare
                            // by identity; this holds because folders and the selection share the
                            // same objects.
                            if (selectImageInfo.isSelected && !mSelectImageInfos.contains(selectImageInfo))//添加到已选集合
                                mSelectImageInfos.add(selectImageInfo);
                            else if (!selectImageInfo.isSelected) {//删除集合信息
                                mSelectImageInfos.remove(selectImageInfo);
                            }
                            resetNext();
                        }
                    }
                }
            }
        });
    }

    /**
     * Writes the selection count into the next label and hides preview when the count is zero; the
     * fragment's view must exist.
     */
    private void resetNext() {
        int selectCount = mSelectImageInfos == null ? 0 : mSelectImageInfos.size();
        TextView tvNext = (TextView) getView().findViewById(R.id.tvNext);
        tvNext.setText(getString(R.string.next_, String.valueOf(selectCount)));
        getView().findViewById(R.id.tvPreview).setVisibility(selectCount == 0 ? View.GONE : View.VISIBLE);
    }

    /***
     * 按照文件夹名升序排列
     */
    class SortByFileName implements Comparator {

        /**
         * Lowercasing makes the order case-insensitive: camera sorts before Screenshots, while
         * plain compareTo would put Screenshots first because upper-case letters have lower codes.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            String left = ((ImageFileInfo) lhs).imageLastFileName.toLowerCase();
            String right = ((ImageFileInfo) rhs).imageLastFileName.toLowerCase();
            return left.compareTo(right);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvNext:
                // The shared list is cleared and refilled in place, so any holder of that list
                // sees the new selection. This case has no break and falls through to goBack.
                ArrayList<File> sl = getSelectPhotos();
                sl.clear();
                if (mSelectImageInfos != null) {
                    for (ImageInfo o : mSelectImageInfos) {
                        sl.add(o.path);
                    }
                }
                DataManger.getInstance().setData(sl);
                // 保存后返回
            case R.id.ivBack:
            case R.id.tvCancel:
                goBack();
                break;
            case R.id.llAlbum:
                ListView listView = (ListView) getView().findViewById(R.id.list);
                if (listView.getVisibility() == View.VISIBLE) {
                    listView.setVisibility(View.GONE);
                    getView().findViewById(R.id.alphaView).setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    // With fewer than four folders the list is sized at 36dp per row, e.g. two
                    // folders give 72dp converted to pixels; with four or more the layout's own
                    // height stays.
                    if (mImageFileInfos.size() < 4) {
                        int height = Utils.dip2px(getActivity(), 36) * mImageFileInfos.size();
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                        lp.height = height;
                        listView.setLayoutParams(lp);
                    }
                    getView().findViewById(R.id.alphaView).setVisibility(View.VISIBLE);
                    // Redraws the folder rows each time the list opens.
                    mImageFileAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.tvPreview:
                ArrayList<String> previewList = new ArrayList<>();
                // The POST preview follows mSelectImageInfos order; resetNext shows the button
                // only when the count is above zero, so the list exists here.
                if (mSelectPhotoType == SELECT_PHOTO_FOR_POST) {
                    for (ImageInfo o : mSelectImageInfos) {
                        previewList.add(o.path.getAbsolutePath());
                    }
                } else if (mSelectPhotoType == SELECT_PHOTO_FOR_AVATER) {
                    if (mSelectImageInfo != null)
                        previewList.add(mSelectImageInfo.path.getAbsolutePath());
                }
                // Nothing opens when no image was chosen.
                if (!previewList.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("preview_list", previewList);
                    gotoPager(PreviewFragment.class, bundle);
                }
                break;
            // Tapping the dim overlay closes the folder list, just as the album button does.
            case R.id.alphaView:
                v.setVisibility(View.GONE);
                getView().findViewById(R.id.list).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //释放资源
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
        // Clearing the list drops the folders and their ImageInfo objects along with the fragment.
        if (mImageFileInfos != null) {
            mImageFileInfos.clear();
            mImageFileInfos = null;
        }
    }

    /**
     * One folder: its key from initView, the images found in it, and the name shown in the list
     * and the album title.
     */
    public class ImageFileInfo {
        public ArrayList<ImageInfo> imageInfoList;
        public String imageLastFileAbsoluteName;
        public String imageLastFileName;
    }

    /**
     * One image file and whether it is ticked; the same object is shared by its folder and the
     * POST selection.
     */
    public class ImageInfo {
        public boolean isSelected = false;
        public File path;
    }
}
