/*
 * Sends scores to the save_score endpoint from a background worker thread, retrying failed posts.
 * enqueue adds a score to a lazily created blocking queue and calls ensureWorker, which starts a
 * worker if none exists or interrupts a sleeping one when there is work and a connection. The
 * worker stamps each score with the tournament id and secret key, posts it, and exits once the
 * queue is empty, clearing its reference so a later enqueue starts a new thread. Scores whose post
 * throws are put back and retried after a pause; a session-expired reply clears the session and
 * requeues the score.
 */
package com.meltedex.worker;

import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

class ScoreQueue {
    /**
     * Set on the first call under the class lock; the Meltedex passed on later calls is ignored.
     */
    private static ScoreQueue instance;

    /**
     * Created on the first non-null enqueue and never cleared, so a null queue means no score was
     * ever added.
     */
    private BlockingQueue<JSONObject> queue;
    /**
     * The running worker, or null when none; written under this object's lock by ensureWorker and
     * by the worker itself as it exits.
     */
    private Thread worker;
    private Meltedex meltedex;

    static ScoreQueue sharedInstance(Meltedex meltedex) {
        if (instance == null) {
            synchronized (ScoreQueue.class) {
                if (instance == null) {
                    instance = new ScoreQueue(meltedex);
                }
            }
        }

        return instance;
    }

    private ScoreQueue(Meltedex meltedex) {
        this.meltedex = meltedex;
    }

    void enqueue(JSONObject score) {
        // A null score adds nothing but still runs ensureWorker, which can wake a sleeping worker
        // while earlier scores wait.
        if (score != null) {
            if (queue == null) {
                queue = new LinkedBlockingQueue<JSONObject>();
            }
            queue.add(score);
        }

        ensureWorker();
    }

    private synchronized void ensureWorker() {
        // wake a worker that is sleeping while there is work and a connection
        if (queue != null && queue.size() > 0 && DeviceUtils.isConnected(meltedex.getActivity())
                && (worker != null) && Thread.State.TIMED_WAITING == worker.getState()) {
            // Interrupting cuts short the 5 or 20 second sleep, so queued scores go out without
            // waiting the full pause.
            worker.interrupt();
        }

        // A new thread starts only when none is recorded; the worker clears the field under this
        // same lock before exiting, so a score added after its exit check finds worker null and
        // starts another.
        if (worker == null && queue != null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        JSONObject score = null;
                        try {
                            // Offline, the worker sleeps 5 seconds and loops, since the queue
                            // still holds work; take is reached only while connected.
                            if (DeviceUtils.isConnected(meltedex.getActivity())) {
                                // If localInit throws, no score has been taken yet, so nothing is
                                // requeued and the loop pauses 20 seconds.
                                if (meltedex.getTournamentId() == null) {
                                    meltedex.localInit();
                                }
                                score = queue.take();
                                // s and g are written into the score object itself, so a requeued
                                // score keeps them and they are overwritten with current values on
                                // the next try.
                                score.put("s", meltedex.getTournamentId());
                                score.put("g", meltedex.getSecretKey());
                                postScore(score);
                            } else {
                                try {
                                    Logger.debug("internet not there, thread sleeping");
                                    Thread.sleep(5 * 1000);
                                } catch (InterruptedException e) {
                                    Logger.debug(e.toString());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Only a score already taken is put back, at the tail, so one failing
                            // score does not hold up those queued behind it.
                            if (score != null) {
                                Logger.debug(e + " adding back to queue");
                                queue.add(score);
                            }
                            try {
                                Logger.debug("thread sleeping on exception " + e);
                                Thread.sleep(20 * 1000);
                            } catch (InterruptedException ex) {
                                Logger.debug(ex.toString());
                                ex.printStackTrace();
                            }
                        }

                        // The exit check runs under the lock ensureWorker holds, so an enqueue
                        // either sees this worker still looping or finds it gone and starts a new
                        // one.
                        synchronized (ScoreQueue.this) {
                            if (queue == null || queue.size() <= 0) {
                                worker = null;
                                Logger.debug("thread exiting");
                                break;
                            }
                        }
                    }
                }
            });
            worker.start();
            Logger.debug("thread started: " + worker);
        } else {
            Logger.debug("thread already running");
        }
    }

    /**
     * Posts the whole score object, which must contain data.user_id, data.imei and application_id
     * for the headers; a null reply throws, which makes the worker requeue the score.
     */
    private void postScore(JSONObject score) throws JSONException,
            ClientProtocolException, IOException, Exception {
        String url = (Config.BASE_URL + "/" + "save_score");
        Logger.debug(score.getClass() + " | " + score.toString());

        Map<String, String> headers = buildHeaders(score.getJSONObject(
                "data").getString("user_id"), score
                .getString("application_id"), meltedex.getCookies(), score
                .getJSONObject("data").getString("imei"));

        HttpResult response = NetworkClient.sendRequest(url, score, headers);

        if (response == null) {
            throw new RegistrationException("save_score");
        }

        JSONObject json = new JSONObject(response.body);
        boolean result = json.getBoolean("result");
        if (result == false) {
            // getInt throws when "code" is missing, which also sends the score back to the queue;
            // any other failing code is logged and the score dropped.
            int code = json.getInt("code");
            String errorMessage = null;
            try {
                errorMessage = json.getString("msg");
            } catch (Exception e) {
                Logger.debug(e.toString());
            }

            if (errorMessage == null)
                errorMessage = "score could not be posted.";

            if (errorMessage != null) {
                Logger.error(errorMessage);
            }

            // 999: the session is no longer valid, reset it and retry the score
            if (code == Config.CODE_SESSION_EXPIRED) {
                meltedex.clearSession();
                // This enqueue runs on the worker thread, which is already recorded and not
                // sleeping, so ensureWorker neither interrupts nor starts a second thread.
                enqueue(score);
            }
        } else {
            Logger.info("Score successfully posted. Congrats!");
            try {
                // A reply without is_show_popup is treated as no popup.
                boolean showPopup = json.getBoolean("is_show_popup");
                if (showPopup) {
                    meltedex.showBestScorePopup();
                }
            } catch (JSONException e) {
                Logger.debug(e.toString());
            }
        }
    }

    private Map<String, String> buildHeaders(String userId, String appId,
            String cookie, String imeiStr) {
        Map<String, String> headers = new HashMap<String, String>();

        // Joins user id and app id with a colon, adding the IMEI when Config.WRAPPER_VERSION
        // parses to at least SECURITY_VERSION_IMEI; user 42, app 7 and IMEI 123 give "42:7:123",
        // which is Base64-encoded without line breaks.
        String authString = userId + ":" + appId;
        if (Double.parseDouble(Config.WRAPPER_VERSION) >= Config.SECURITY_VERSION_IMEI) {
            authString = userId + ":" + appId + ":" + imeiStr;
        }

        String authStringEnc = Base64.encodeToString(authString.getBytes(),
                Base64.NO_WRAP);

        headers.put("Authorization", "Basic " + authStringEnc);

        headers.put("Cookie", cookie);

        headers.put("Content-Type", "application/json");

        headers.put("Accept", "application/json");
        return headers;
    }
}
