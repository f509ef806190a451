// Replacement for the app's server, which can't be had here: posts, comments and likes.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class PostApi {
    static final int TYPE_HOT = 1;
    static final int TYPE_FOLLOW = 2;
    static final int TYPE_NEWEST = 3;

    private final Store store;

    PostApi(Store store) {
        this.store = store;
    }

    void register(Map<String, ReplacementServer.Api> routes) {
        routes.put("/v3/post/list", this::postList);
        routes.put("/v3/post/index", this::postDetail);
        routes.put("/v3/post/publish", this::userPosts);
        routes.put("/v3/post/create", this::createPost);
        routes.put("/v3/comment/create", this::createComment);
        routes.put("/v3/comment/delete", this::delete);
        routes.put("/v3/like/create", this::like);
        routes.put("/v3/like/delete", this::unlike);
        routes.put("/v3/like/list", this::likeList);
        routes.put("/v3/comment/tome", this::commentsToMe);
        routes.put("/v3/like/tome", this::likesToMe);
    }

    private List<Store.Post> newestFirst() {
        List<Store.Post> list = new ArrayList<>(store.posts.values());
        list.sort(Comparator.comparingInt((Store.Post p) -> p.id).reversed());
        return list;
    }

    /**
     * type 1 hot (most likes and comments first), 2 posts of the users the caller follows, 3 newest;
     * other types (those of the banners) list the newest. The banners come with every page.
     */
    private JsonElement postList(Req req) {
        int type = req.integer("type", TYPE_NEWEST);
        List<Store.Post> list = newestFirst();
        if (type == TYPE_HOT) {
            list.sort(Comparator.comparingInt((Store.Post p) -> -(p.likes.size() + p.comments.size()))
                    .thenComparing(Comparator.comparingInt((Store.Post p) -> p.id).reversed()));
        } else if (type == TYPE_FOLLOW) {
            list.removeIf(p -> req.user == null || !req.user.follows.contains(p.userId));
        }
        int page = req.integer("page", 0);
        return Store.obj("feed_list", store.feedList(Store.page(list, page), req.user),
                "banners", store.banners.deepCopy(),
                "total", list.size(),
                "has_more", Store.hasMore(list, page));
    }

    private Store.Post post(Req req) throws ApiError {
        Store.Post p = store.posts.get(req.integer("feed_id", 0));
        if (p == null) {
            throw new ApiError(ApiError.NOT_FOUND, "动态不存在");
        }
        return p;
    }

    /**
     * feed_info carries the comments of the pages before this one and comment_list the comments of
     * this page (oldest first), so that the app's joined list holds every page up to this one.
     */
    private JsonElement postDetail(Req req) throws ApiError {
        Store.Post p = post(req);
        int page = Math.max(0, req.integer("page", 0));
        int split = Math.min(p.comments.size(), page * Store.PAGE_SIZE);
        JsonArray comments = new JsonArray();
        for (Store.Comment c : Store.page(p.comments, page)) {
            comments.add(store.commentJson(c));
        }
        JsonObject data = Store.obj("feed_info", store.feedJson(p, req.user, p.comments.subList(0, split)),
                "comment_list", comments);
        Store.User author = store.users.get(p.userId);
        store.addShare(data, author.nickname + "的动态", "post/" + p.id, p.content,
                p.fileIds.isEmpty() ? "" : store.fileUrl(p.fileIds.get(0)));
        return data;
    }

    /** The posts of user_id (default: the caller), newest first. */
    private JsonElement userPosts(Req req) throws ApiError {
        Store.User u = req.form.containsKey("user_id") ? store.users.get(req.integer("user_id", 0)) : req.requireUser();
        if (u == null) {
            throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        }
        List<Store.Post> list = newestFirst();
        list.removeIf(p -> p.userId != u.id);
        int page = req.integer("page", 0);
        JsonObject data = Store.obj("feed_list", store.feedList(Store.page(list, page), req.user),
                "total", list.size(),
                "has_more", Store.hasMore(list, page));
        store.addShare(data, u.nickname + "的主页", "user/" + u.id, u.signature, u.avatar);
        return data;
    }

    /** files_id is a JSON array of uploaded files' hashes. */
    private JsonElement createPost(Req req) throws ApiError {
        Store.User me = req.requireUser();
        JsonArray ids = CarApi.jsonArray(req, "files_id");
        String content = req.str("post_content");
        if (content.isEmpty() && ids.size() == 0) {
            throw new ApiError(ApiError.BAD_REQUEST, "内容不能为空");
        }
        for (JsonElement id : ids) {
            if (store.fileUrl(id.getAsString()).isEmpty()) {
                throw new ApiError(ApiError.BAD_REQUEST, "图片不存在: " + id.getAsString());
            }
        }
        Store.Post p = store.addPost(me, content);
        for (JsonElement id : ids) {
            p.fileIds.add(id.getAsString());
        }
        return Store.obj("feed_info", store.feedJson(p, me, new ArrayList<>()));
    }

    /**
     * A comment on the post, or with reply_id a reply to one of its comments. data is the comment;
     * to_user_info is the replied-to comment's author, else the post's author.
     */
    private JsonElement createComment(Req req) throws ApiError {
        Store.User me = req.requireUser();
        Store.Post p = post(req);
        String content = req.required("content");
        int replyId = req.integer("reply_id", 0);
        int toId = p.userId;
        if (replyId > 0) {
            Store.Comment replied = null;
            for (Store.Comment c : p.comments) {
                if (c.id == replyId) {
                    replied = c;
                }
            }
            if (replied == null) {
                throw new ApiError(ApiError.NOT_FOUND, "评论不存在");
            }
            toId = replied.fromId;
        }
        return store.commentJson(store.addComment(p, me, toId, Math.max(0, replyId), content));
    }

    /**
     * With comment_id, deletes that comment (its author or the post's author may); with an empty
     * comment_id, deletes the post feed_id itself (its author only).
     */
    private JsonElement delete(Req req) throws ApiError {
        Store.User me = req.requireUser();
        Store.Post p = post(req);
        int commentId = req.integer("comment_id", 0);
        if (commentId <= 0) {
            if (p.userId != me.id) {
                throw new ApiError(ApiError.FORBIDDEN, "只能删除自己的动态");
            }
            store.posts.remove(p.id);
            return Store.obj("feed_id", p.id);
        }
        for (Store.Comment c : p.comments) {
            if (c.id == commentId) {
                if (c.fromId != me.id && p.userId != me.id) {
                    throw new ApiError(ApiError.FORBIDDEN, "只能删除自己的评论");
                }
                p.comments.remove(c);
                return Store.obj("feed_id", p.id);
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "评论不存在");
    }

    /** data is the liking user (user_id and profile), as the app adds it to the post's like strip. */
    private JsonElement like(Req req) throws ApiError {
        Store.User me = req.requireUser();
        Store.Post p = post(req);
        p.likes.putIfAbsent(me.id, Store.now());
        return Store.obj("user_id", me.id, "profile", store.profileJson(me), "like_num", p.likes.size());
    }

    private JsonElement unlike(Req req) throws ApiError {
        Store.User me = req.requireUser();
        Store.Post p = post(req);
        p.likes.remove(me.id);
        return Store.obj("user_id", me.id, "profile", store.profileJson(me), "like_num", p.likes.size());
    }

    /** The users who liked the post, in the shape of ResponseObject2.like_list. */
    private JsonElement likeList(Req req) throws ApiError {
        Store.Post p = post(req);
        List<Store.User> likers = new ArrayList<>();
        for (Integer id : p.likes.keySet()) {
            likers.add(store.users.get(id));
        }
        JsonArray list = new JsonArray();
        for (Store.User u : Store.page(likers, req.integer("page", 0))) {
            list.add(store.userJson(u, req.user));
        }
        return Store.obj("like_list", list, "list", new JsonArray());
    }

    /** Comments by others on the caller's posts or replying to the caller, newest first. */
    private JsonElement commentsToMe(Req req) throws ApiError {
        Store.User me = req.requireUser();
        List<Store.Comment> found = new ArrayList<>();
        for (Store.Post p : store.posts.values()) {
            for (Store.Comment c : p.comments) {
                if (c.toId == me.id && c.fromId != me.id) {
                    found.add(c);
                }
            }
        }
        found.sort(Comparator.comparingInt((Store.Comment c) -> c.id).reversed());
        JsonArray list = new JsonArray();
        for (Store.Comment c : Store.page(found, req.integer("page", 0))) {
            list.add(store.commentJson(c));
        }
        return Store.obj("comment_list", list);
    }

    private record LikeToMe(Store.Post post, Store.User user, long time, int order) {
    }

    /** Likes by others on the caller's posts, newest first: who, when, which post and its first photo. */
    private JsonElement likesToMe(Req req) throws ApiError {
        Store.User me = req.requireUser();
        List<LikeToMe> found = new ArrayList<>();
        for (Store.Post p : store.posts.values()) {
            for (Map.Entry<Integer, Long> like : p.likes.entrySet()) {
                if (p.userId == me.id && like.getKey() != me.id) {
                    found.add(new LikeToMe(p, store.users.get(like.getKey()), like.getValue(), found.size()));
                }
            }
        }
        found.sort(Comparator.comparingLong(LikeToMe::time).thenComparingInt(LikeToMe::order).reversed());
        JsonArray list = new JsonArray();
        for (LikeToMe like : Store.page(found, req.integer("page", 0))) {
            Store.Post p = like.post();
            Store.User u = like.user();
            list.add(Store.obj("user_id", u.id, "avatar", u.avatar, "nickname", u.nickname,
                    "user_info", store.userJson(u, me),
                    "created", like.time(),
                    "feed_id", p.id,
                    "file_url", p.fileIds.isEmpty() ? "" : store.fileUrl(p.fileIds.get(0))));
        }
        return Store.obj("like_list", list);
    }
}
