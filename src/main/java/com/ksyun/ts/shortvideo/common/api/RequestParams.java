/*
 * Builds a JSON request body by chaining setters, each of which puts one field into a single
 * JSONObject; toRequestBody then serializes it. Each setter catches JSONException, prints it and
 * still returns this, so a failed put leaves that key out without breaking the chain.
 */
package com.ksyun.ts.shortvideo.common.api;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {

    /**
     * Created in the constructor and never reassigned; a later put under the same key replaces the
     * earlier value.
     */
    private JSONObject params;

    public RequestParams() {
        this.params = new JSONObject();
    }

    /**
     * With Android's org.json, putting a null value removes the key, so setUid(null) leaves no Uid
     * field rather than a JSON null.
     */
    public RequestParams setUid(String uid) {
        try {
            this.params.put("Uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setTitle(String title) {
        try {
            this.params.put("Title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setVideoPath(String videoPath) {
        try {
            this.params.put("VideoPath", videoPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setMethod(String method) {
        try {
            this.params.put("Method", method);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setContentMd5(String md5) {
        try {
            this.params.put("ContentMD5", md5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setContentType(String contentType) {
        try {
            this.params.put("ContentType", contentType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setCanonicalizedKssHeaders(String headers) {
        try {
            this.params.put("CanonicalizedKssHeaders", headers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setCanonicalizedResource(String resource) {
        try {
            this.params.put("CanonicalizedResource", resource);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setVideoAcl(String acl) {
        try {
            this.params.put("VideoAcl", acl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setCoverPath(String path) {
        try {
            this.params.put("CoverPath", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setCoverAcl(String acl) {
        try {
            this.params.put("CoverAcl", acl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Each int becomes an element of a JSON array under Tags, so {3, 7} gives [3,7] and an empty
     * array gives []. A null array throws NullPointerException from the loop, which the catch does
     * not cover.
     */
    public RequestParams setTags(int[] tags) {
        try {
            JSONArray array = new JSONArray();
            for (int tag : tags) {
                array.put(tag);
            }
            this.params.put("Tags", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Numbers are stored as JSON numbers, not strings.
     */
    public RequestParams setWidth(int width) {
        try {
            this.params.put("Width", width);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setHeight(int height) {
        try {
            // The field is emitted under the literal key Hight.
            this.params.put("Hight", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setDuration(long duration) {
        try {
            this.params.put("Duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestParams setId(int id) {
        try {
            this.params.put("Id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Returns null when no field was set; for example, new
     * RequestParams().setUid(null).toRequestBody() returns null because the null put leaves the
     * object empty. Otherwise the body is the object's JSON text, typed application/json.
     */
    public RequestBody toRequestBody() {
        if (this.params != null && this.params.length() > 0) {
            return RequestBody.create(MediaType.parse("application/json"), this.params.toString());
        }
        return null;
    }
}
