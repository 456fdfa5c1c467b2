/*
 * A test listener that appends each callback to a public list. Info bundles go to infos; error
 * codes and their bundles go to two lists at matching indexes; progress goes in as {what, extra}
 * pairs. statuses and info read the status int from each info bundle, hasProgress scans the first
 * slot of each pair, and count adds up three of the lists.
 */
package com.ksyun.ts.shortvideo;

import android.os.Bundle;

import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what a service or view reports to its IKSVSShortVideoListener.
 */
public class Events implements IKSVSShortVideoListener {
    public final List<Bundle> infos = new ArrayList<>();
    /**
     * errors and errorExtras grow together, so the same index pairs a code with its bundle.
     */
    public final List<Integer> errors = new ArrayList<>();
    public final List<Bundle> errorExtras = new ArrayList<>();
    public final List<int[]> progress = new ArrayList<>();

    @Override
    public void onInfo(String type, Bundle extra) {
        infos.add(extra);
    }

    @Override
    public void onError(String type, int what, Bundle extra) {
        errors.add(what);
        errorExtras.add(extra);
    }

    @Override
    public void onProgress(String type, int what, int extra) {
        progress.add(new int[]{what, extra});
    }

    /**
     * Statuses come in arrival order; a bundle without the key gives 0.
     */
    public List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        for (Bundle info : infos) {
            statuses.add(info.getInt(KSVS_LISTENER_BUNDLE_STATUS_INT));
        }
        return statuses;
    }

    /**
     * The first info with this status, or null.
     */
    public Bundle info(int status) {
        for (Bundle info : infos) {
            if (info.getInt(KSVS_LISTENER_BUNDLE_STATUS_INT) == status) {
                return info;
            }
        }
        return null;
    }

    public boolean hasProgress(int what) {
        for (int[] p : progress) {
            if (p[0] == what) {
                return true;
            }
        }
        return false;
    }

    /**
     * errorExtras is left out because each error is already counted once in errors.
     */
    public int count() {
        return infos.size() + errors.size() + progress.size();
    }
}
