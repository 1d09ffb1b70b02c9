/*
 * Wraps each backend call of the video app as one static method that returns an AsyncCall from the
 * shared HttpManager singleton. Each method fills a RequestParams with form fields, joins an
 * endpoint path to the host from getBaseUrl, and passes a response target. That target is
 * Result.class when the payload is left untyped, or a Gson TypeToken when the payload is generic,
 * so the nested entity type is kept despite erasure. The class keeps no state; the only shared
 * inputs are a system property and UserSession's debug flag, both read again on every request.
 */
package com.tormelio.video.api;

import net.call.AsyncCall;

import com.google.gson.reflect.TypeToken;
import com.tormelio.video.entitys.AddressResult;
import com.tormelio.video.entitys.AllChannel;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.entitys.CommentEntity;
import com.tormelio.video.entitys.Department;
import com.tormelio.video.entitys.Expert;
import com.tormelio.video.entitys.ExpertDetail;
import com.tormelio.video.entitys.Hospital;
import com.tormelio.video.entitys.Live;
import com.tormelio.video.entitys.LoginResult;
import com.tormelio.video.entitys.UserInfoResult;
import com.tormelio.video.entitys.VersionModel;
import com.tormelio.video.entitys.VideoDetailEntity;
import com.tormelio.video.entitys.VideoEntity;
import com.tormelio.video.entitys.VideoLeaveEntity;
import com.tormelio.video.entitys.VideoRecordEntity;
import com.tormelio.video.util.UserSession;
import com.p.library.ok.HttpManager;
import com.p.library.ok.RequestParams;
import com.p.library.en.Page;
import com.p.library.en.Result;
import com.p.library.util.GsonUtils;

import java.util.List;
import java.util.Map;

/**
 * Has no fields and only static methods, so calls need no instance and no set-up order; any method
 * can be called first.
 */
public class VideoApi {
    /**
     * Returns scheme, host and port with no trailing slash, because every endpoint path below
     * starts with "/" and is appended by plain string concatenation.
     */
    public static String getBaseUrl() {
        // The host is chosen on every call, so switching debug mode in UserSession affects the
        // next request without a restart. A set system property video.api.url comes first.
        String url = System.getProperty("video.api.url");
        if (url != null) return url;
        // The debug host uses plain http with an explicit port, while the release host uses https
        // on the default port.
        return UserSession.isDebugMode() ? "http://192.168.1.202:8084" : "https://server.example";
    }

    //修改用户名
    public static AsyncCall<Result> updateUserName(String name) {
        RequestParams params = new RequestParams();
        params.put("name", name);
        // The built params and the full URL go to the HttpManager singleton; the raw Result.class
        // target leaves any payload in the response untyped.
        return HttpManager.getInstance().request(getBaseUrl() + "/u/updateVideoUserName",
                params.build(), Result.class);
    }

    //微信登录
    public static AsyncCall<Result<UserInfoResult>> wxLogin(String unionId, String accessToken) {
        RequestParams params = new RequestParams();
        params.put("unionId", unionId);
        params.put("accessToken", accessToken);
        // The empty-bodied anonymous TypeToken subclass records Result<UserInfoResult> as a full
        // generic type, so Gson builds a UserInfoResult for the payload rather than a generic map.
        return HttpManager.getInstance().request(getBaseUrl() + "/u/wxlogin",
                params.build(), new TypeToken<Result<UserInfoResult>>() {
                }.getType());
    }

    //判断是否有直播
    public static AsyncCall<Result<Boolean>> isLiveOpen() {
        // Takes no inputs, so a fresh empty RequestParams is sent and only the Boolean payload of
        // the Result matters to the caller.
        return HttpManager.getInstance().request(getBaseUrl() + "/live/isOpen",
                new RequestParams(), new TypeToken<Result<Boolean>>() {
                }.getType());
    }

    //查看直播视频地址
    public static AsyncCall<Result<Live>> getLive() {
        return HttpManager.getInstance().request(getBaseUrl() + "/live/getLive",
                new RequestParams(), new TypeToken<Result<Live>>() {
                }.getType());
    }

    //修改头像
    public static AsyncCall<Result> updateUserHead(String userHead) {
        RequestParams params = new RequestParams();
        params.put("userHead", userHead);
        params.build();
        return HttpManager.getInstance().request(getBaseUrl() + "/u/upi", params,
                Result.class);
    }

    //获取视频详情
    public static AsyncCall<Result<VideoDetailEntity>> getVideoDetail(long videoId) {
        RequestParams params = new RequestParams();
        // The form key is voideId, the same key that likeVideo, loadComments, addComment and
        // uploadWatchProgress use for a video id, so all of them must keep this spelling to match
        // the server.
        params.put("voideId", videoId);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/lvd", params.build(),
                new TypeToken<Result<VideoDetailEntity>>() {
                }.getType());
    }

    //设置消息已读
    public static AsyncCall<Result> readMessage(String id) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/readMessage",
                params.build(), Result.class);
    }

    //获取消息
    public static AsyncCall<Result<List<VideoLeaveEntity>>> loadMessages(long userId) {
        return HttpManager.getInstance().request(getBaseUrl() + "/video/loadMessage",
                new RequestParams(), new TypeToken<Result<List<VideoLeaveEntity>>>() {
                }.getType());
    }

    //删除我的视频
    public static AsyncCall<Result> deleteVideo(String id) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/dup",
                params.build(), Result.class);
    }

    //获取我的视频列表
    public static AsyncCall<Result<List<VideoRecordEntity>>> loadUserVideos(long userId) {
        RequestParams params = new RequestParams();
        // The user id goes as a long form field, and the response is parsed as a list of
        // VideoRecordEntity items rather than a paged object.
        params.put("userId", userId);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/lup",
                params.build(), new TypeToken<Result<List<VideoRecordEntity>>>() {
                }.getType());
    }

    //修改密码
    public static AsyncCall<Result> updatePassword(String captcha, String passwd) {
        RequestParams params = new RequestParams();
        params.put("captcha", captcha);
        params.put("passwd", passwd);
        return HttpManager.getInstance().request(getBaseUrl() + "/u/uup",
                params.build(), Result.class);
    }

    //重置登录密码
    public static AsyncCall<Result> resetPassword(String code, String passwd) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        params.put("passwd", passwd);
        return HttpManager.getInstance().request(getBaseUrl() + "/u/rp",
                params.build(), Result.class);
    }

    //获取验证码
    public static AsyncCall<Result<Map<String, String>>> getCaptcha(String mobile, String captcha) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("captcha", captcha);
        // The payload is parsed as a string-to-string map, so any field the server returns comes
        // back as text under its own key.
        return HttpManager.getInstance().request(getBaseUrl() + "/u/gpc",
                params.build(), new TypeToken<Result<Map<String, String>>>() {
                }.getType());
    }

    //注册新账号|重置密码
    public static AsyncCall<Result> register(String mobile, String captcha, String passwd, boolean isNew, String regSystemName) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("captcha", captcha);
        params.put("passwd", passwd);
        params.put("regSystemName",regSystemName);
        // isNew picks the endpoint while the four fields stay the same; for example register(m, c,
        // p, false, name) posts mobile, captcha, passwd and regSystemName to /u/rpa, and true
        // posts them to /u/rd.
        String path = isNew ? "/u/rd" : "/u/rpa";
        return HttpManager.getInstance().request(getBaseUrl() + path,
                params.build(), Result.class);
    }

    //获取验证码
    public static AsyncCall<Result> sendVerifyCode(String mobile) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        return HttpManager.getInstance().request(getBaseUrl() + "/u/sv",
                params.build(), Result.class);
    }


    //检查手机号是否已经存在
    public static AsyncCall<Result> checkMobile(String mobile) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        return HttpManager.getInstance().request(getBaseUrl() + "/u/cm",
                params.build(), Result.class);
    }

    //发送手机验证码
    public static AsyncCall<Result> sendMobileCode(String mobile, int type) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        String url = "";
        // The type code picks the endpoint, with only mobile sent to each: 1 selects /u/srmc, 2
        // selects /u/srpmc and 3 selects /u/supmc.
        if (type == 1) {
            url = "/u/srmc";//注册 发送验证码
        } else if (type == 2) {
            url = "/u/srpmc";//发送手机验证码(修改密码)
        } else if (type == 3) {
            url = "/u/supmc";
        }

        return HttpManager.getInstance().request(getBaseUrl() + url,
                params.build(), Result.class);
    }

    //点赞
    public static AsyncCall<Result> likeVideo(long userId, long videoId) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("voideId", videoId);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/vl",
                params.build(), Result.class);
    }

    //广场视频-关注作者及取消关注
    public static AsyncCall<Result> setFollow(long userId, long videoUserId, boolean follow) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("voideUserId", videoUserId);

        // The boolean only switches the path: true posts to /video/fd and false to /video/dfd,
        // both with the same userId and voideUserId fields.
        return HttpManager.getInstance().request(getBaseUrl() + (follow ? "/video/fd" : "/video/dfd"),
                params.build(), Result.class);
    }

    //意见反馈
    public static AsyncCall<Result> sendFeedback(String content) {
        RequestParams params = new RequestParams();
        params.put("content", content);
        return HttpManager.getInstance().request(getBaseUrl() + "/u/wfb",
                params.build(), Result.class);
    }

    //获取配置消息
    public static AsyncCall<Result<String>> getConfigMessage() {
        // The payload is a single string, so the TypeToken only needs Result<String>.
        return HttpManager.getInstance().request(getBaseUrl() + "/o/gcm",
                new RequestParams(), new TypeToken<Result<String>>() {
                }.getType());
    }

    //获取版本更新
    public static AsyncCall<Result<VersionModel>> getVersionUpdate() {
        return HttpManager.getInstance().request(getBaseUrl() + "/o/guv",
                new RequestParams(), new TypeToken<Result<VersionModel>>() {
                }.getType());
    }

    /**
     * 登录
     *
     * @param mobile 用户名
     * @param passwd 密码
     */
    public static AsyncCall<Result<LoginResult>> login(String mobile, String passwd) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("passwd", passwd);
        params.build();
        return HttpManager.getInstance().request(getBaseUrl() + "/u/lu", params,
                new TypeToken<Result<LoginResult>>() {
                }.getType());
    }

    /**
     * 获取用户详情
     */
    public static AsyncCall<Result<UserInfoResult>> getUserInfo(long userId) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        // Unlike login, this takes the numeric user id and not credentials, and it parses the same
        // UserInfoResult type that wxLogin returns.
        return HttpManager.getInstance().request(getBaseUrl() + "/u/lpodi",
                params.build(), new TypeToken<Result<UserInfoResult>>() {
                }.getType());
    }

    /*获取专家的科室列表*/
    public static AsyncCall<Result<Page<Department>>> loadDepartments(long pid) {
        RequestParams params = new RequestParams();
        params.put("pid", pid);
        // A fixed first page of size 1000 makes one call return the whole department list under
        // pid in a single Page, as long as there are no more than 1000 entries; nothing here asks
        // for later pages.
        params.put("pageNo", 1);
        params.put("pageSize", 1000);
        return HttpManager.getInstance().request(getBaseUrl() + "/o/ldbp",
                params.build(), new TypeToken<Result<Page<Department>>>() {
                }.getType());
    }

    /*专家详情 */
    public static AsyncCall<Result<ExpertDetail>> loadExpertDetail(long userId) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.build();
        return HttpManager.getInstance().request(getBaseUrl() + "/video/ldi",
                params, new TypeToken<Result<ExpertDetail>>() {
                }.getType());
    }

    /*按照 省 搜索专家（/video/serchDoctor）*/
    public static AsyncCall<Result<Page<Expert>>>
    searchDoctors(long addressId, long deptId, String serch, int shortIndex, int pageNo) {
        RequestParams params = new RequestParams();
        params.put("addressId", addressId);
        params.put("deptId", deptId);
        // The search text goes under the key serch, and shortIndex is passed on unchanged as the
        // sort selector.
        params.put("serch", serch);
        params.put("shortIndex", shortIndex);
        // Page size is fixed at 20, so callers move through results only by raising pageNo,
        // starting from whatever first page number the server expects.
        params.put("pageSize", 20);
        params.put("pageNo", pageNo);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/serchDoctor",
                params.build(), new TypeToken<Result<Page<Expert>>>() {
                }.getType());
    }

    /*按照cityid，pid获取地址*/
    public static AsyncCall<Result<AddressResult>> loadAddressList(long cityId) {
        RequestParams params = new RequestParams();
        params.put("pid", cityId);//此处用pid
        params.build();
        return HttpManager.getInstance().request(getBaseUrl() + "/o/labp",
                params, new TypeToken<Result<AddressResult>>() {
                }.getType());

    }

    /*获取关注作者的视频(广场)*/
    public static AsyncCall<Result<List<Expert>>> loadFollowingVideos(long userId) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/lvfbu",
                params.build(), new TypeToken<Result<List<Expert>>>() {
                }.getType());
    }

    /*广场视频-根据频道获取视频列表*/
    public static AsyncCall<Result<Page<VideoEntity>>>
    loadChannelVideos(long channelId, int pageNo) {
        RequestParams params = new RequestParams();
        // A channelId of -1 leaves the channelId field out entirely; for example
        // loadChannelVideos(-1, 2) sends only pageNo=2 and pageSize=20, while loadChannelVideos(7,
        // 1) also sends channelId=7.
        if (channelId != -1) params.put("channelId", channelId);
        params.put("pageNo", pageNo);
        params.put("pageSize", 20);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/lvbc",
                params.build(), new TypeToken<Result<Page<VideoEntity>>>() {
                }.getType());
    }


    /*广场视频-获取频道推荐列表*/
    public static AsyncCall<Result<List<Channel>>> loadChannels() {
        // Takes no input and returns the recommended channels as a plain list, not a Page, so
        // there is no paging.
        return HttpManager.getInstance().request(getBaseUrl() + "/video/lmc",
                new RequestParams(), new TypeToken<Result<List<Channel>>>() {
                }.getType());
    }

    /*广场视频-获取所有频道列表*/
    public static AsyncCall<Result<List<AllChannel>>> loadChannelGroups(long groupId) {
        RequestParams params = new RequestParams();
        // The response holds AllChannel entries for the given groupId, as a list and without
        // paging.
        params.put("groupId", groupId);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/scbg",
                params.build(), new TypeToken<Result<List<AllChannel>>>() {
                }.getType());
    }

    /*视频全局搜索*/
    public static AsyncCall<Result<Page<VideoEntity>>>
    searchVideos(int pageNo, String search, long channelId, long groupId, int shortIndex) {
        RequestParams params = new RequestParams();
        params.put("pageNo", pageNo);
        // channelId is sent as searchChannelId1 and groupId as searchChannelId2; unlike
        // loadChannelVideos, no sentinel value is filtered out, so all five arguments and the
        // fixed page size are always sent.
        params.put("searchChannelId1", channelId);
        params.put("searchChannelId2", groupId);
        params.put("search", search);
        params.put("shortIndex", shortIndex);
        params.put("pageSize", 20);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/SearchVideoList",
                params.build(), new TypeToken<Result<Page<VideoEntity>>>() {
                }.getType());
    }

    /*获取对视频,短视频的评论*/
    public static AsyncCall<Result<List<CommentEntity>>> loadComments(long videoId) {
        RequestParams params = new RequestParams();
        params.put("voideId", videoId);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/lvcm",
                params.build(), new TypeToken<Result<List<CommentEntity>>>() {
                }.getType());
    }

    /*添加对视频的评论*/
    public static AsyncCall<Result> addComment(long videoId, long userId, String content) {
        RequestParams params = new RequestParams();
        params.put("voideId", videoId);
        params.put("userId", userId);
        // Video id, user id and comment text are all sent as form fields, and the raw Result
        // target means only the status of the reply is used.
        params.put("content", content);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/ev",
                params.build(), Result.class);
    }

    /*更新我的频道*/
    public static AsyncCall<Result> updateMyChannels(List<Map> myChannels) {
        RequestParams params = new RequestParams();
        // The whole channel list is turned into one JSON string by GsonUtils and sent as a single
        // myChannels form field, so the server gets array text rather than repeated fields; an
        // empty list is sent as the text [].
        params.put("myChannels", GsonUtils.toJson(myChannels));
        return HttpManager.getInstance().request(getBaseUrl() + "/video/umcs",
                params.build(), Result.class);
    }

    /*搜索联想关键词*/
    public static AsyncCall<Result<List<String>>> suggestKeywords(String search) {
        RequestParams params = new RequestParams();
        params.put("search", search);
        // Sends the partial search text and gets back plain suggestion strings, with no paging.
        return HttpManager.getInstance().request(getBaseUrl() + "/video/search",
                params.build(), new TypeToken<Result<List<String>>>() {
                }.getType());
    }

    /*热词*/
    public static AsyncCall<Result<List<Map>>> loadHotKeywords() {
        // The payload is typed only as a list of raw maps, so Gson fills each entry with its
        // default types, and any JSON number arrives as a Double.
        return HttpManager.getInstance().request(getBaseUrl() + "/video/hotserchKey",
                new RequestParams(), new TypeToken<Result<List<Map>>>() {
                }.getType());
    }


    /*搜索医院*/
    public static AsyncCall<Result<Page<Hospital>>> searchHospitals(String serchParams) {
        RequestParams params = new RequestParams();
        // The whole query goes in one serchParams field, and the result is a Page of Hospital
        // entries.
        params.put("serchParams", serchParams);
        params.build();
        return HttpManager.getInstance().request(getBaseUrl() + "/o/sh",
                params, new TypeToken<Result<Page<Hospital>>>() {
                }.getType());
    }

    /*上传用户观看进度*/
    public static AsyncCall<Result> uploadWatchProgress(long userId, long videoId, long duration, int processType) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("voideId", videoId);
        // The Java names differ from the form keys: processType is sent as complete and duration
        // as playTime, next to userId and voideId.
        params.put("complete", processType);
        params.put("playTime", duration);
        return HttpManager.getInstance().request(getBaseUrl() + "/video/upv",
                params.build(), new TypeToken<Result<Map<Integer, String>>>() {
                }.getType());

    }

}
