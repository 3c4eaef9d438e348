/*
 * Sends a user's profile data to a remote HTTPS API to request an SMS and to verify the code it
 * carries, and offers a logout that only reports success. Each public method builds one
 * SequencerStep, enqueues it on a new SequencedOperation and returns that operation; the step's
 * doStep does the work. Network steps run on a shared cached thread pool, post a JSON body, and
 * report back through optional callbacks that are always posted with Utils.runOnUIThread. A
 * non-200 reply becomes a failure carrying the HTTP status and a message built from the error JSON
 * by buildErrorMessage; a thrown exception becomes a failure with status 0.
 */
package com.draderen.raccsdk.repositories.profile;

import android.content.Context;

import com.draderen.raccsdk.RACCDefines;
import com.draderen.raccsdk.domain.entities.profile.UserProfile;
import com.draderen.raccsdk.repositories.toolkit.SequencedOperation;
import com.draderen.raccsdk.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request state: every request closes over the arguments of the method that built it,
 * so several operations can exist at once.
 */
public class CloudProfileRepository {


    public interface VoidSuccessResponse {
        public void success();
    }

    public interface SingleProfileSuccessReponse {
        public void success(UserProfile profile);
    }

    /**
     * The status is the HTTP response code when the server answered with something other than 200,
     * and 0 when an exception was thrown before or while handling the reply.
     */
    public interface FailureResponse {
        public void failure(Exception e, int status);
    }

    public interface CancelResponse {
        public void cancel();
    }

    private static CloudProfileRepository instance = null;

    /**
     * The instance is created on the first call; later calls return that same object.
     */
    public static CloudProfileRepository getInstance() {
        if (instance == null)
            instance = new CloudProfileRepository();

        return instance;
    }


    /**
     * The context parameter is not read here. The success callback takes no data because the reply
     * body of a 200 response is never read.
     */
    public SequencedOperation requestSMS(Context context, final UserProfile userProfile, final VoidSuccessResponse successResponse, final FailureResponse failureResponse, final CancelResponse cancelResponse) {
        SequencedOperation.SequencerStep download = new SequencedOperation.SequencerStep() {

            @Override
            public void doStep(Object previousInput, final SequencedOperation.SequencerStepCompleted stepCompleted) {
                // The blocking HTTP work is handed to the thread pool so doStep returns at once to
                // whatever thread called it.
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The full address is a fixed base joined with the path constant from
                            // RACCDefines.
                            URL url = new URL("https://api.example" + RACCDefines.REQUEST_SMS);
                            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                            // The keys client, language, phone and dni form the request body the
                            // server expects for this call.
                            JSONObject json = new JSONObject();
                            json.put("client", userProfile.getClientID());
                            json.put("language", userProfile.getLanguage());
                            json.put("phone", userProfile.getPhone());
                            json.put("dni", userProfile.getDni());

                            // Both timeouts are in milliseconds, so each one waits up to 30
                            // seconds.
                            con.setReadTimeout(30000);
                            con.setConnectTimeout(30000);
                            con.setRequestMethod("POST");

                            con.setDoInput(true);
                            con.setDoOutput(true);
                            con.setRequestProperty("Content-Type", "application/json");
                            con.setRequestProperty("Accept", "application/json");
                            // The profile language is sent in the header as well as in the body.
                            con.setRequestProperty("Accept-Language", userProfile.getLanguage());
                            con.connect();

                            // Send request body
                            DataOutputStream out = new DataOutputStream(con.getOutputStream());
                            // The body is encoded as UTF-8 explicitly so that non-ASCII characters
                            // are sent as the multi-byte form the JSON content type implies.
                            byte[] requestData = json.toString().getBytes("UTF-8");
                            out.write(requestData);
                            out.close();

                            // getResponseCode blocks until the reply headers arrive, after the
                            // body stream above has been closed.
                            final int responseCode = con.getResponseCode();
                            // Only 200 counts as success, so any other status, including another
                            // 2xx such as 201 or 204, takes the failure path.
                            if (responseCode != HttpURLConnection.HTTP_OK) {

                                // On a non-200 reply the body comes from the error stream. It is
                                // read line by line and each line gets its newline back.
                                BufferedReader inputReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                                StringBuilder sb = new StringBuilder();
                                String output;

                                //Get Server Response
                                while ((output = inputReader.readLine()) != null) {
                                    sb.append(output + "\n");
                                }
                                inputReader.close();

                                // The error body must be a JSON object. If it is not, the
                                // JSONException goes to the catch below and the failure is
                                // reported with status 0 instead of responseCode.
                                final JSONObject errorJson = new JSONObject(sb.toString());

                                // Each callback may be null, in which case that outcome is simply
                                // not reported.
                                if (failureResponse != null) {
                                    Utils.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            failureResponse.failure(new Exception(buildErrorMessage(errorJson)), responseCode);
                                        }
                                    });
                                }
                                // Returning here keeps the success callback below from also firing
                                // after a failure was posted.
                                return;
                            }

                            if (successResponse != null) {
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        successResponse.success();
                                    }
                                });
                            }

                        } catch (final Exception e) {
                            // Any exception in the block, whether a bad URL, an I/O or timeout
                            // error or a JSON error, ends here and is reported with status 0.
                            e.printStackTrace();
                            if (failureResponse != null) {
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        failureResponse.failure(e, 0);
                                    }
                                });
                            }

                        }
                    }
                });
            }

            // Only forwards the cancel to the caller's callback on the UI thread. It does not
            // touch a connection that is already open in the background runnable.
            @Override
            public void cancel() {
                if (cancelResponse != null) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelResponse.cancel();
                        }
                    });
                }
            }
        };

        SequencedOperation sequencedOperation = new SequencedOperation();
        sequencedOperation.enqueueStep(download);

        return sequencedOperation;
    }

    /**
     * The request is the same as requestSMS, plus the verification code. On success it returns a
     * new profile that carries the server-issued user id and token.
     */
    public SequencedOperation verifyUser(final Context context, final UserProfile userProfile, final String verificationCode, final SingleProfileSuccessReponse successResponse, final FailureResponse failureResponse, final CancelResponse cancelResponse) {
        SequencedOperation.SequencerStep download = new SequencedOperation.SequencerStep() {

            @Override
            public void doStep(Object previousInput, final SequencedOperation.SequencerStepCompleted stepCompleted) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL("https://api.example" + RACCDefines.VERIFY);
                            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                            JSONObject json = new JSONObject();
                            json.put("client", userProfile.getClientID());
                            json.put("language", userProfile.getLanguage());
                            json.put("phone", userProfile.getPhone());
                            // The body differs from requestSMS only by this code field.
                            json.put("code", verificationCode);
                            json.put("dni", userProfile.getDni());

                            con.setReadTimeout(30000);
                            con.setConnectTimeout(30000);
                            con.setRequestMethod("POST");

                            con.setDoInput(true);
                            con.setDoOutput(true);
                            con.setRequestProperty("Content-Type", "application/json");
                            con.setRequestProperty("Accept", "application/json");
                            con.setRequestProperty("Accept-Language", userProfile.getLanguage());
                            con.connect();

                            // Send request body
                            DataOutputStream out = new DataOutputStream(con.getOutputStream());
                            byte[] requestData = json.toString().getBytes("UTF-8");
                            out.write(requestData);
                            out.close();

                            final int responseCode = con.getResponseCode();
                            // Unlike requestSMS, the success branch comes first here, because the
                            // 200 body has to be parsed.
                            if (responseCode == HttpURLConnection.HTTP_OK) {

                                BufferedReader inputReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String output;

                                //Get Server Response
                                while ((output = inputReader.readLine()) != null) {
                                    sb.append(output + "\n");
                                }
                                inputReader.close();

                                // The success body must be a JSON object that holds user_id and
                                // token.
                                JSONObject resultJson = new JSONObject(sb.toString());

                                // A fresh profile is built instead of changing the caller's
                                // object. The input keeps its old values whatever happens.
                                final UserProfile profile = new UserProfile();
                                profile.setClientID(userProfile.getClientID());
                                profile.setLanguage(userProfile.getLanguage());
                                profile.setPhone(userProfile.getPhone());
                                profile.setDni(userProfile.getDni());
                                // A null or empty name, surname or mail becomes an empty string,
                                // so the returned profile never holds null for these three.
                                profile.setName((userProfile.getName() != null && userProfile.getName().length() > 0) ? userProfile.getName() : "");
                                profile.setSurname((userProfile.getSurname() != null && userProfile.getSurname().length() > 0) ? userProfile.getSurname() : "");
                                profile.setMail((userProfile.getMail() != null && userProfile.getMail().length() > 0) ? userProfile.getMail() : "");

                                // getString throws JSONException when a key is missing. The catch
                                // then reports a failure with status 0, and no success is posted
                                // even if the server answered 200.
                                profile.setUserID(context, resultJson.getString("user_id"));
                                profile.setToken(context, resultJson.getString("token"));

                                if (successResponse != null) {
                                    Utils.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            successResponse.success(profile);
                                        }
                                    });
                                }
                            } else {

                                BufferedReader inputReader = new BufferedReader(new InputStreamReader(con.getErrorStream()), responseCode);
                                StringBuilder sb = new StringBuilder();
                                String output;

                                //Get Server Response
                                while ((output = inputReader.readLine()) != null) {
                                    sb.append(output + "\n");
                                }
                                inputReader.close();

                                // As in requestSMS, an error body that is not JSON is reported
                                // through the catch with status 0.
                                final JSONObject errorJson = new JSONObject(sb.toString());
                                if (failureResponse != null) {
                                    Utils.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            failureResponse.failure(new Exception(buildErrorMessage(errorJson)), responseCode);
                                        }
                                    });
                                }
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                            if (failureResponse != null) {
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        failureResponse.failure(e, 0);
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void cancel() {
                if (cancelResponse != null) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelResponse.cancel();
                        }
                    });
                }
            }
        };

        SequencedOperation sequencedOperation = new SequencedOperation();
        sequencedOperation.enqueueStep(download);

        return sequencedOperation;
    }

    /**
     * No request is made and no background thread is used. The success callback is posted from
     * whatever thread runs doStep, and the context is not read.
     */
    public SequencedOperation logout(final Context context, final VoidSuccessResponse successResponse, final FailureResponse failureResponse, final CancelResponse cancelResponse) {
        SequencedOperation.SequencerStep download = new SequencedOperation.SequencerStep() {

            @Override
            public void doStep(Object previousInput, final SequencedOperation.SequencerStepCompleted stepCompleted) {
                    if (successResponse != null) {
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                successResponse.success();
                            }

                        });
                    }
            }

            @Override
            public void cancel() {
                if (cancelResponse != null) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelResponse.cancel();
                        }
                    });
                }
            }
        };

        SequencedOperation sequencedOperation = new SequencedOperation();
        sequencedOperation.enqueueStep(download);

        return sequencedOperation;
    }

    /**
     * Flattens a server error object into one message with one line per entry. Keys are visited in
     * the order keys() yields them. For each element of an array, "Key: " is written first, with
     * its first letter upper-cased, except for a key named detail, which adds its elements without
     * a prefix. A string value is added without its key. Values of other types, such as numbers or
     * nested objects, are skipped. For example, {"phone":["Invalid."],"detail":"Bad"} gives
     * "Phone: Invalid.\nBad\n", and an empty object gives "".
     */
    private String buildErrorMessage(JSONObject errorObject) {
        Iterator<String> iterator = errorObject.keys();
        String messages = "";
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Object value = errorObject.get(key);
                if (value instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        // The detail check sits inside the loop, so an array under detail adds
                        // each of its elements as a bare line.
                        if (!key.equalsIgnoreCase("detail")) {
                            messages += key.substring(0, 1).toUpperCase() + key.substring(1);
                            messages += ": ";
                        }
                        messages += ((JSONArray) value).getString(i);
                        messages += "\n";
                    }
                } else if (value instanceof String) {
                    messages += value;
                    messages += "\n";
                }
            } catch (JSONException e) {
                // A JSON error drops the lines gathered so far and returns only this generic text.
                return "Error";
            }
        }
        return messages;
    }

    /**
     * A single pool is shared by all requests. A cached pool reuses idle threads and creates new
     * ones when none are free, so a slow request does not hold up the others.
     */
    protected static class BackgroundExecutor {

        private static Executor executor = Executors.newCachedThreadPool();

        public static void execute(Runnable r) {
            executor.execute(r);
        }
    }
}
