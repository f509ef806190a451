/*
 * Lets the user compose a post from up to nine photos in a reorderable grid plus text of at most
 * 150 characters, then uploads every photo and creates the post from the returned hashes. Photos
 * arrive through DataManger's shared data slot, which the camera and album pages write and
 * onStart/onHiddenChanged read back; a String in the slot prefills the text in initView. Sending
 * runs in a fixed order: fetch an upload token, start one upload per file, count completions, then
 * call createPost on a pool thread. On success the slot carries a new FeedInfoBean, and
 * mIsCreateSuccessful stops later callbacks from clearing it.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.FeedInfoBean;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.utils.AsyncRun;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.DragPhotoAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.DragGridView;
import com.privimex.pbibi.view.MorePopupWindow;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPostFragment extends BaseFragment {
	public static final int MAX_SELECT_PHOTOS = 9;
	
	/**
	 * Selected photo files in grid order, shown by the adapter and posted in this order; null
	 * until first filled and again after a successful post or onDestroy.
	 */
	private ArrayList<File> mSelectPhotos;
	/**
	 * Set true only after the server accepts the post; while true, onHiddenChanged and onDestroy
	 * leave the slot's FeedInfoBean in place for whichever page reads it next.
	 */
	private boolean mIsCreateSuccessful;
	/**
	 * Storage hashes indexed like mSelectPhotos, rebuilt on each send and posted as files_id; set
	 * to null after a successful post.
	 */
	private JSONArray mHashes;
	/**
	 * Completed uploads in the current send, reset to 0 before the first put so the completion
	 * check compares against a fresh count.
	 */
	private int mUploadedCount;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_edit_post;
	}

	@Override
	protected void initView(View rootView) {
		rootView.findViewById(R.id.tvCancel).setOnClickListener(this);
		rootView.findViewById(R.id.tvSend).setOnClickListener(this);
		// Builds the grid's adapter and listeners on first call; on a fresh view mSelectPhotos is
		// still null here and is filled later by onHiddenChanged.
		getDragPhotoAdapter().setDataList(mSelectPhotos);
		
		EditText etPost = (EditText) rootView.findViewById(R.id.etPost);
		etPost.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
		
		// A newly built view starts as not yet posted, so leaving it clears the slot.
		mIsCreateSuccessful = false;
		
		// DataManger's data is a single shared hand-off slot. A String here is the text to prefill;
		// another page's leftover object is not.
		if (DataManger.getInstance().getData() instanceof String) {
			String title = (String) DataManger.getInstance().getData();
			if (title == null) {
				title = "";
			}
			((EditText)rootView.findViewById(R.id.etPost)).setText(title);
			((EditText)rootView.findViewById(R.id.etPost)).setSelection(title.length());
		}
		
		// The slot is emptied whatever it held, so a later onStart finds nothing and skips
		// onHiddenChanged instead of treating the text as returned photo data.
		DataManger.getInstance().setData(null);
	}

	private String getPostContent() {
		// Returns an empty string once the view is gone; createPost reads it from a pool thread.
		return getView() == null ? "" : ((EditText)getView().findViewById(R.id.etPost)).getText().toString();
	}
	
	private DragPhotoAdapter getDragPhotoAdapter() {
		// Later calls find the adapter already set and return it unchanged, so the listeners are
		// attached only once per view.
		final DragGridView gragGridView = (DragGridView) getView().findViewById(R.id.dragGridView);
		if (gragGridView.getAdapter() == null) {
			final DragPhotoAdapter adapter = new DragPhotoAdapter(getActivity());
			
			gragGridView.setAdapter(adapter);

			adapter.setOnDragClickListener(new DragPhotoAdapter.OnDragClickListener() {
				@Override
				public void onIcon(int position) {
				}

				@Override
				public void onDelete(int position) {
					adapter.removeData(position);
				}
			});
			gragGridView.setOnChangeListener(new DragGridView.OnChanageListener() {
				@Override
				public void onStartDrag() {
					// Dragging switches the adapter into edit mode; on drop, notifyDataSetChanged
					// redraws the cells in their new order.
					adapter.setEdit(true);
				}

				@Override
				public void onStopDrag() {
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onChange(int from, int to) {
					adapter.swapData(from, to);
				}
			});
			
			gragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Only a tap on the add cell (the last one, shown while fewer than 9 photos are
					// in) opens the photo picker; taps on photos do nothing here.
					if (!adapter.isPhotoInLast() && position == adapter.getCount() - 1) {
						showSelectWindow();
					}
				}
			});
		}
		return (DragPhotoAdapter) gragGridView.getAdapter();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The camera and album pages run in their own activity: what they hand back through the
		// slot is taken here when this page shows again.
		if (DataManger.getInstance().getData() != null) {
			// A page returning to this one does not change its hidden state, so the show path is
			// replayed here to consume what was handed back.
			onHiddenChanged(false);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!isHidden()) {
			Object data = DataManger.getInstance().getData();
			// A returned list replaces the selection, as the album picker gets this list in
			// showSelectWindow. A single File is appended. Anything else keeps the selection (or
			// starts an empty one).
			if (data != null && data instanceof ArrayList<?>) {
				mSelectPhotos = (ArrayList<File>) data;
			} else if (data instanceof File) {
				if (mSelectPhotos == null) {
					mSelectPhotos = new ArrayList<File>();
				}
				mSelectPhotos.add((File) data);
			} else if (mSelectPhotos == null) {
				mSelectPhotos = new ArrayList<File>();
			}
			// After a successful send the slot holds the FeedInfoBean, which must survive;
			// otherwise the data just taken is cleared so it is not applied a second time.
			if (!mIsCreateSuccessful) {
				DataManger.getInstance().setData(null);
			}
			getDragPhotoAdapter().setDataList(mSelectPhotos);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
			goBack();
			break;
		case R.id.tvSend:
			// At least one photo is required; text alone is refused with a toast.
			if (Utils.isListNullOrEmpty(mSelectPhotos)) {
				Toast.makeText(getActivity(), getString(R.string.please_upload_photo), Toast.LENGTH_SHORT).show();
			} else {
				mIsCreateSuccessful = false;
				uploadFiles();
			}
			break;
		default:
			break;
		}
	}

	private void uploadFiles() {
		// The dialog cannot be cancelled and stays up until createPost finishes or a failure
		// branch hides it.
		showLoadingDialog("", null, false);
		GBExecutionPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The token request is a blocking server call, so it runs on a pool thread.
				String json = Constants.getUploadTokenData(Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
						Constants.getSessionId(BaseApplication.getAppContext()));
				ServerResultBean<ResponseObject> serverResultBean = DataManger.getInstance().getUploadToken(json);
				// An empty upload token fails as a refused request does.
				if (serverResultBean.isSuccess() && !TextUtils.isEmpty(serverResultBean.getData().getUpload_token())) {
					String uploadToken = serverResultBean.getData().getUpload_token();
					if (!TextUtils.isEmpty(uploadToken)) {
						// org.json pads put(index, value) with nulls, so with three photos where
						// the third finishes first the array reads [null, null, h3] until the
						// others fill their slots.
						mHashes = new JSONArray();
						UploadManager uploadManager = new UploadManager(com.privimex.pbibi.manager.ServerDataManager.getUploadConfiguration());
						mUploadedCount = 0;
						// Each file gets a random UUID as its storage key; the post refers to the
						// hash the upload returns, not to this key.
						for (int i = 0; i < mSelectPhotos.size(); i++) {
							final int index = i;
							File file = mSelectPhotos.get(i);
							String id = UUID.randomUUID().toString();
							uploadManager.put(file, id, uploadToken, new UpCompletionHandler() {
								@Override
								public void complete(String key, ResponseInfo info, JSONObject res) {
									// A failed upload (network or server error) answers no JSON.
									if (res == null) {
										hideLoadingDialog();
										Toast.makeText(BaseApplication.getAppContext(), R.string.create_failed, Toast.LENGTH_SHORT).show();
										return;
									}
									try {
										String hash = res.getJSONObject("data").getString("hash");
										// Completions can arrive in any order; each hash is put at
										// its photo's place in the grid's order.
										mHashes.put(index, hash);
										// The post is created only once every selected photo has
										// its stored hash.
										if (++mUploadedCount == mSelectPhotos.size()) {
											createPost();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										hideLoadingDialog();
									}
								}
							}, null);
						}
					}
				} else {
					// Detached from its activity, the fragment skips the failure message entirely.
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoadingDialog();
								Toast.makeText(getActivity(), getString(R.string.create_failed), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		});
	}
	
	private void createPost() {
		// Without hashes nothing is posted; only the dialog is closed.
		if (mHashes == null) {
			hideLoadingDialog();
		} else {
			GBExecutionPool.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The hashes are sent as JSON array text, for example ["h1","h2"],
						// URL-encoded as UTF-8 like the post text below.
						String files_id = URLEncoder.encode(mHashes.toString(), "utf-8");
						String json = Constants.getCreatePostData(Constants.getSessionId(BaseApplication.getAppContext()), files_id,
								Constants.getDeviceIdentifier(BaseApplication.getAppContext()), URLEncoder.encode(getPostContent(), "utf-8"));
						ServerResultBean<ResponseObject> serverResultBean = DataManger.getInstance().createPost(json);
						if (serverResultBean.isSuccess() && serverResultBean.getData() != null) {
							// Set before goBack so the onHiddenChanged or onDestroy that follows
							// keeps the FeedInfoBean in the slot.
							mIsCreateSuccessful = true;
							DataManger.getInstance().setData(new FeedInfoBean());
							
							// The sent selection is dropped so a later send on this fragment
							// starts empty.
							mHashes = null;
							mSelectPhotos.clear();
							mSelectPhotos = null;
							
							final Activity activity = getActivity();
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideLoadingDialog();
										goBack();
									}
								});
							}
						} else {
							// The failure is shown through AsyncRun, which needs no activity
							// reference.
							AsyncRun.run(new Runnable() {
								@Override
								public void run() {
									hideLoadingDialog();
									Toast.makeText(BaseApplication.getAppContext(), R.string.create_failed, Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						AsyncRun.run(new Runnable() {
							@Override
							public void run() {
								hideLoadingDialog();
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the selection along with the fragment.
		if (mSelectPhotos != null) {
			mSelectPhotos.clear();
			mSelectPhotos = null;
		}
		// Unless a post was created, the slot is cleared so none of this page's data reaches the
		// next reader.
		if (!mIsCreateSuccessful) {
			DataManger.getInstance().setData(null);
		}
	}

	/**
	 * 选择照片
	 */
	public void showSelectWindow() {
		MorePopupWindow morePopupWindow = new MorePopupWindow(getActivity(), new MorePopupWindow.MorePopupWindowClickListener() {
			
			@Override
			public void onThirdBtnClicked() {
				
			}
			
			@Override
			public void onSecondBtnClicked() {
				if (mSelectPhotos == null) {
					mSelectPhotos = new ArrayList<File>();
				}
				// The album page gets the current list through the slot and hands a list back,
				// which onHiddenChanged takes as the whole new selection.
				DataManger.getInstance().setData(mSelectPhotos);
				
				Bundle bundle = new Bundle();
				bundle.putInt("select_photo_type", SelectAlbumPhotoFragment.SELECT_PHOTO_FOR_POST);
				gotoPager(SelectAlbumPhotoFragment.class, bundle);
			}
			
			@Override
			public void onFourthBtnClicked() {
				
			}
			
			@Override
			public void onFirstBtnClicked() {
				Bundle bundle = new Bundle();
				// The camera opens with cut_photo_type 2, where the profile page's avatar path
				// passes 0.
				bundle.putInt("cut_photo_type", 2);
				gotoPager(CameraFragment.class, bundle);
			}

			@Override
			public void onCancelBtnClicked() {
				
			}
		}, MorePopupWindow.MORE_POPUP_WINDOW_TYPE.TYPE_ADD_PICTURE_MODEL);
		morePopupWindow.initView();
		// The add-picture popup is anchored at the bottom centre of this page's view.
		morePopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	
}
