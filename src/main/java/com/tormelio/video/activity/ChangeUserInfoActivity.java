/*
 * Lets the user edit their profile nickname and avatar, starting from the UserInfo cached in
 * UserSession. The title-bar end button sends a changed nickname. Tapping the avatar opens a
 * picker whose camera or gallery result is cropped to a small square, uploaded as a file, and then
 * saved on the profile. Each successful server call also writes the new value back into the cached
 * UserInfo. A delayed progress dialog is shown while requests run and is dismissed in their
 * callbacks.
 */
package com.tormelio.video.activity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.UserInfo;
import com.tormelio.video.util.UserSession;
import com.tormelio.video.widght.ImagePicker;
import com.p.library.en.Result;
import com.p.library.en.UploadFileResult;
import com.p.library.ok.HttpManager;
import com.p.library.ok.UploadRequest;
import com.p.library.util.CacheUtils;
import com.p.library.util.ImageLoader;
import com.p.library.util.MessageUtils;
import com.p.library.util.StatusBarUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class ChangeUserInfoActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout headLayout, nickNameLayout;
    private ImageView headImage;
    private EditText nickNameEdit;
    private UserInfo userInfo;
    /**
     * Holds the nickname as last loaded or saved, so onSave can skip the request when the text is
     * unchanged. It starts empty, so with no user info any non-empty text is sent.
     */
    private String nickName = "";
    /**
     * File handed to the picker for a camera shot. The camera result branch checks that it exists
     * to decide whether to crop it or, on cancel, delete it.
     */
    private File tempFile;
    /**
     * Output Uri of the crop. The crop result branch turns it back into a path to upload, so it
     * must be set before Crop starts.
     */
    private Uri tempUri;

    /**
     * Started from a fragment, so the fragment's onActivityResult gets RESULT_OK, which
     * showUserInfo sets whenever user info exists.
     */
    public static void startForResult(Fragment _this, int requestCode) {
        Intent intent = new Intent(_this.getActivity(), ChangeUserInfoActivity.class);
        _this.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setLightStatusBar(getSelf().getWindow(), true);
        setContentView(R.layout.activity_change_userinfo);
        // Read once at creation; if it is null, the fields stay empty and no result is set.
        userInfo = UserSession.getInstance().getUserInfo();
        initView();
    }

    private void initView() {
        initTitleBar();
        showStartImg();
        setTitle("编辑资料");
        setStartImage(R.mipmap.ic_back_black);
        setEndTextResource(R.string.save);
        setEndTextColor(ContextCompat.getColor(getSelf(), R.color.color_blue_6ca4f7));
        headImage = (ImageView) findViewById(R.id.me_head);
        headImage.setOnClickListener(this);
        headLayout = (LinearLayout) findViewById(R.id.me_head_linear);
        headLayout.setOnClickListener(this);
        nickNameEdit = (EditText) findViewById(R.id.me_nickName);
        nickNameEdit.setOnClickListener(this);
        nickNameLayout = (LinearLayout) findViewById(R.id.me_nickName_linear);
        nickNameLayout.setOnClickListener(this);
        showUserInfo(userInfo);
    }

    /**
     * 展示信息
     */
    public void showUserInfo(UserInfo userInfo) {
        if (userInfo != null) {
            ImageLoader.load(headImage, userInfo.getPortraitUrl());
            nickName = userInfo.getNickname();
            nickNameEdit.setText(userInfo.getNickname());
            // Puts the cursor after the last character of the loaded name.
            nickNameEdit.setSelection(nickNameEdit.length());
            // OK is set as soon as a profile is shown, not only after a save, so the caller
            // receives RESULT_OK even when nothing was edited.
            setResult(RESULT_OK);
        }
    }

    /**
     * 保存
     */
    @Override
    protected void onEndClick() {
        super.onEndClick();
        String currentName = nickNameEdit.getText().toString();
        // Empty text differs from any loaded name, so it reaches saveNickName, which rejects it
        // with a toast and refocuses the field.
        if (!nickName.equals(currentName)) {
            saveNickName(currentName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.me_head_linear:
            case R.id.me_head:
                // A cache file is fetched on every tap and given to the picker. The codes 89 and
                // 90 are the request codes matched in onActivityResult for camera and gallery.
                tempFile = CacheUtils.getImageFile();
                ImagePicker.show(getSelf(), null, tempFile, 89, 90);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 89://拍照
                if (resultCode == RESULT_OK) {
                    if (tempFile != null && tempFile.exists()) {
                        tempUri = Uri.fromFile(CacheUtils.getImageFile());
                        // The crop is forced to a 1:1 aspect and at most 200 by 200 pixels, and
                        // its result comes back under Crop.REQUEST_CROP.
                        Crop.of(Uri.fromFile(tempFile), tempUri).withAspect(1, 1).withMaxSize(200, 200).start(getSelf(), Crop.REQUEST_CROP);
                    }
                } else {
                    // On a cancelled or failed camera shot, the prepared file is removed if the
                    // camera wrote one.
                    if (tempFile != null && tempFile.exists()) {
                        tempFile.delete();
                    }
                }
                break;
            case 90://相册
                // A gallery pick carries the chosen image's Uri in data, and that Uri is used
                // directly as the crop source.
                if (resultCode == RESULT_OK && data != null) {
                    tempUri = Uri.fromFile(CacheUtils.getImageFile());
                    Crop.of(data.getData(), tempUri).withAspect(1, 1).withMaxSize(200, 200).start(getSelf(), Crop.REQUEST_CROP);

                }
                break;
            case Crop.REQUEST_CROP://裁剪
                if (resultCode == RESULT_OK && tempUri != null) {
                    // An empty path skips the upload without any message.
                    String fileUri = CacheUtils.getPathFromUri(tempUri);
                    if (!TextUtils.isEmpty(fileUri)) {
                        File file = new File(fileUri);
                        uploadAvatar(file);
                    }
                }
                break;
        }
    }

    /**
     * 修改用户名
     */
    public void saveNickName(final String newName) {
        if (TextUtils.isEmpty(newName)) {
            MessageUtils.showShortToast("用户名不能为空");
            nickNameEdit.requestFocus();
            return;
        }
        showProgressDialogDelayed();
        // On error the handler calls onComplete() below to hide the loading view. On success the server's
        // message is shown and the cached UserInfo gets the new name.
        VideoApi.updateUserName(newName).subscribe(new Observer<Result>() {
            @Override
            public void onNext(Result result) {
                dismissProgressDialog();
                MessageUtils.showShortToast(result.getErrmsg());
                // The stored name moves to the new value only on success, so after a failed save
                // the same text is sent again next time.
                nickName = newName;
                UserInfo newUserInfo = UserSession.getInstance().getUserInfo();
                if (newUserInfo != null) {
                    newUserInfo.setNickname(newName);
                    UserSession.getInstance().setUserInfo(newUserInfo);
                }
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                addSubscription(disposable);
            }

            @Override
            public void onError(Throwable e) {
                onComplete();
                MessageUtils.showShortToast(e.getMessage());
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * 上传头像
     */
    public void uploadAvatar(File tempFile) {
        // This dialog stays up across both the upload and saveAvatarUrl. It is dismissed on upload
        // failure, or when the head update completes or fails.
        showProgressDialogDelayed();
        HttpManager.getInstance().uploadFile(VideoApi.getBaseUrl() + "/o/upi", tempFile, new UploadRequest.Callback<UploadFileResult>() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(UploadFileResult s) {
                // The upload only returns a URL. The profile's avatar changes only once
                // saveAvatarUrl's request succeeds.
                saveAvatarUrl(s.getUrl());
            }

            @Override
            public void onFailure(String s) {
                dismissProgressDialog();
                MessageUtils.showShortToast(s);
            }
        });
    }

    /**
     * Records the uploaded URL as the avatar. On success the head image is reloaded from that URL
     * and the cached UserInfo is updated so the session holds the new portrait.
     */
    private void saveAvatarUrl(final String url) {
        VideoApi.updateUserHead(url).subscribe(new Observer<Result>() {
            @Override
            public void onNext(Result res) {
                ImageLoader.load(headImage, url);
                UserInfo newUserInfo = UserSession.getInstance().getUserInfo();
                if (newUserInfo != null) {
                    newUserInfo.setPortraitUrl(url);
                    UserSession.getInstance().setUserInfo(newUserInfo);
                }
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                addSubscription(disposable);
            }

            @Override
            public void onError(Throwable e) {
                MessageUtils.showShortToast(e.getMessage());
                // Reuses onComplete to hide the dialog after the error toast.
                onComplete();
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
            }
        });

    }
}
