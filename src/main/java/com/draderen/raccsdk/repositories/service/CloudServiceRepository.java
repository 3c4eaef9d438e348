/*
 * Builds and sends HTTP requests to a remote service API for creating, fetching, cancelling,
 * listing and rating services, and for reading a crane status. Each public method only builds a
 * SequencedOperation holding a single step; the network work starts when that step's doStep runs,
 * and it then executes on the shared BackgroundExecutor pool. The JSON calls share one pattern: a
 * token header from the UserProfile, 30-second timeouts, parsing of the body on the one expected
 * status through ServiceEntityBinder, and conversion of any other status's JSON error body into
 * text by buildErrorMessage. Results are handed to the caller's callbacks through
 * Utils.runOnUIThread. Failure callbacks receive the HTTP status for server-reported errors and 0
 * for any exception thrown inside a step. The crane-status call is different: it signs its URL
 * with an MD5 hex digest, sends no auth headers and parses an XML body.
 */
package com.draderen.raccsdk.repositories.service;

import android.content.Context;

import com.draderen.raccsdk.RACCDefines;
import com.draderen.raccsdk.domain.entities.profile.UserProfile;
import com.draderen.raccsdk.domain.entities.service.CraneStatus;
import com.draderen.raccsdk.domain.entities.service.Service;
import com.draderen.raccsdk.repositories.service.binder.ServiceEntityBinder;
import com.draderen.raccsdk.repositories.toolkit.SequencedOperation;
import com.draderen.raccsdk.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Has no instance fields, so the single shared instance carries no per-request state; everything a
 * request needs is captured as final parameters by its step.
 */
public class CloudServiceRepository {

    /**
     * Lazily created by getInstance and then kept for the life of the process.
     */
    private static CloudServiceRepository instance;

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static CloudServiceRepository getInstance() {
        if (instance == null) {

            instance = new CloudServiceRepository();
        }
        return instance;
    }

    /*
*****************************************************************************************************
* INTERFACES
*****************************************************************************************************
*/
    public interface FailureResponse {
        /**
         * errorCode is the HTTP status when the server answered with an unexpected status, and 0
         * when an exception was thrown anywhere in the step (I/O, JSON parsing, bad URL, cast).
         */
        void failure(Exception ex, int errorCode);
    }

    public interface CancelResponse {
        /**
         * Invoked through Utils.runOnUIThread when the step's cancel() is called.
         */
        void cancel();
    }

    public interface ServiceSuccessReponse {
        void success(Service service);
    }

    public interface ServicesSuccessResponse {
        /**
         * In getHistoricForUser, totalItems is always services.size(), the number of entries in
         * the returned page, not a total supplied by the server.
         */
        void success(List<Service> services, int totalItems);
    }

    public interface VoidSuccessResponse {
        void success();
    }

    public interface CraneStatusSuccessReponse {
        void success(CraneStatus status);
    }

    /*
*****************************************************************************************************
* PUBLIC METHODS
*****************************************************************************************************
*/
    public SequencedOperation requestService(final Context context,
                                             final Service service,
                                             final UserProfile userProfile,
                                             final ServiceSuccessReponse successCallback,
                                             final FailureResponse failureCallback,
                                             final CancelResponse cancelCallback) {

        /* DO REQUEST */
        SequencedOperation.SequencerStep requestStep = new SequencedOperation.SequencerStep() {
            // Runs the POST on a pool thread and returns at once; previousInput is not read,
            // because this is the only step in its operation.
            @Override
            public void doStep(Object previousInput, final SequencedOperation.SequencerStepCompleted completedCallback) {
                // Every step hands its blocking connect, write and read work to the shared cached
                // pool, so several requests can be in flight at once.
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // URL connection channel.
                            URL url = new URL("https://service-api.example" + RACCDefines.REQUEST_SERVICE);
                            // The cast requires an https URL; an http base would throw
                            // ClassCastException, which the catch below reports as failure with
                            // code 0.
                            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                            // Prepare JSON
                            JSONObject requestObject = new JSONObject();
                            requestObject.put("category", service.getCategoryID());
                            requestObject.put("phone", userProfile.getPhone());
                            // dni, email, first_name and last_name fall back to "" when the
                            // profile value is null or empty, so those keys are always present in
                            // the body; phone and address are put as returned.
                            requestObject.put("dni", (userProfile.getDni() != null && userProfile.getDni().length() > 0) ? userProfile.getDni() : "");
                            requestObject.put("email", (userProfile.getMail() != null && userProfile.getMail().length() > 0) ? userProfile.getMail() : "");
                            requestObject.put("first_name", (userProfile.getName() != null && userProfile.getName().length() > 0) ? userProfile.getName() : "");
                            requestObject.put("last_name", (userProfile.getSurname() != null && userProfile.getSurname().length() > 0) ? userProfile.getSurname() : "");
                            // The pattern keeps up to six fraction digits and drops trailing
                            // zeros, so 41.3851 becomes "41.3851" and 2.17340349 becomes
                            // "2.173403".
                            DecimalFormat decimalFormat = new DecimalFormat("#.######");
                            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
                            // DecimalFormatSymbols starts from the default locale, which may use a
                            // comma; forcing '.' keeps the coordinates parseable whatever the
                            // device language.
                            decimalFormatSymbols.setDecimalSeparator('.');
                            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
                            // Latitude and longitude go in the JSON as strings, not numbers,
                            // because DecimalFormat.format returns a String.
                            requestObject.put("latitude", decimalFormat.format(service.getUserLat()));
                            requestObject.put("longitude", decimalFormat.format(service.getUserLong()));
                            requestObject.put("address", service.getUserAddress());

                            // Configure request headers & timeout
                            urlConnection.setReadTimeout(30000);
                            // Connect and read each have a 30-second limit; exceeding one throws a
                            // timeout exception, which ends in the failure callback with code 0.
                            urlConnection.setConnectTimeout(30000);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoInput(true);
                            urlConnection.setDoOutput(true);
                            // Authentication is a "Token " prefix followed by the profile's token
                            // for this context; the same header form is used by every call except
                            // the crane-status one.
                            urlConnection.setRequestProperty("Authorization", "Token " + userProfile.getToken(context));
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setRequestProperty("Accept", "application/json");
                            // The server is told the profile's language, so error messages turned
                            // into text by buildErrorMessage can arrive localised.
                            urlConnection.setRequestProperty("Accept-Language", userProfile.getLanguage());

                            // Connect
                            urlConnection.connect();

                            // Write JSON body to the request (as UTF-8 text)
                            DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
                            // The body is written only after connect(), as UTF-8 bytes of the
                            // compact JSON text; setDoOutput(true) above is required for
                            // getOutputStream to be allowed.
                            writer.write(requestObject.toString().getBytes("UTF-8"));
                            // Closing the writer finishes the body before getResponseCode, which
                            // blocks until the server has answered.
                            writer.close();

                            // Check for valid response code
                            final int responseCode = urlConnection.getResponseCode();
                            // Creation counts as successful only on 201 Created; a 200 or any
                            // other status takes the error branch and its body must then be JSON.
                            if (responseCode == HttpsURLConnection.HTTP_CREATED) {
                                // Read the response stream and build a string containing the response
                                BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                StringBuilder builder = new StringBuilder();
                                String line = null;
                                while ((line = bufReader.readLine()) != null) {
                                    // readLine strips line breaks, so each line is re-terminated
                                    // with "\n"; the extra whitespace does not affect the JSON
                                    // parse that follows.
                                    builder.append(line + "\n");
                                }
                                bufReader.close();

                                // Build the Service entity
                                final Service createdService = ServiceEntityBinder.convertJSONToService(new JSONObject(builder.toString()));

                                // Notify success
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // successCallback is called without a null check here,
                                        // unlike failureCallback, so callers must always supply
                                        // one.
                                        successCallback.success(createdService);
                                    }
                                });
                            } else {
                                // Read the error stream and build a string containing the response
                                BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                // For an error status the body comes from getErrorStream; if the
                                // server sent no body that stream is null and the reader
                                // construction throws, which reaches the catch with code 0.
                                StringBuilder builder = new StringBuilder();
                                String line = null;
                                while ((line = bufReader.readLine()) != null) {
                                    builder.append(line + "\n");
                                }
                                bufReader.close();

                                // Error bodies must be a JSON object; plain text or an HTML page
                                // throws JSONException here and is reported through the catch with
                                // code 0 instead of the real status.
                                final JSONObject errorObject = new JSONObject(builder.toString());
                                // A null failureCallback means errors are silently dropped after
                                // being parsed.
                                if (failureCallback != null) {
                                    Utils.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // buildErrorMessage runs inside the posted runnable,
                                            // so the message text is built on the thread
                                            // Utils.runOnUIThread delivers to, not on the pool
                                            // thread.
                                            failureCallback.failure(new Exception(buildErrorMessage(errorObject)), responseCode);
                                        }
                                    });
                                }
                            }
                        } catch(final Exception ex) {
                            // One catch covers every step of the request, from URL creation to
                            // JSON conversion; the stack trace is printed before the caller is
                            // told.
                            ex.printStackTrace();
                            if (failureCallback != null) {
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 0 is the marker for "no HTTP status available" that
                                        // FailureResponse receivers can test against.
                                        failureCallback.failure(ex, 0);
                                    }
                                });
                            }
                        }
                    }
                });
            }

            /**
             * Called on step cancellation (cancel() method is invoked).
             */
            @Override
            public void cancel() {
                // Only notifies the caller; nothing here disconnects the connection or stops the
                // runnable already submitted to the pool, so a success or failure callback can
                // still follow.
                if (cancelCallback != null) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelCallback.cancel();
                        }
                    });
                }
            }
        };

        // Create a Sequenced Operation and enqueue all steps
        SequencedOperation seqOp = new SequencedOperation();
        // The operation holds exactly this one step; the caller is expected to start it through
        // SequencedOperation.
        seqOp.enqueueStep(requestStep);
        return seqOp;
    }

    /**
     * Fetches the current state of an existing service with a GET by its ID and returns the parsed
     * Service; nothing from the passed Service except its ID is sent.
     */
    public SequencedOperation updateService(final Context context,
                                            final Service service,
                                            final UserProfile userProfile,
                                            final ServiceSuccessReponse successCallback,
                                            final FailureResponse failureCallback,
                                            final CancelResponse cancelCallback) {
        /* DO UPDATE */
        SequencedOperation.SequencerStep updateStep = new SequencedOperation.SequencerStep() {
            @Override
            public void doStep(Object previousInput, final SequencedOperation.SequencerStepCompleted completedCallback) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The endpoint is built outside the try, so an exception from getServiceID
                        // or the replace would not reach the failure callback; String.replace
                        // substitutes every "[ID]" with the decimal ID, for example 42 gives "42".
                        String endpoint = "https://service-api.example" + RACCDefines.REQUEST_UPDATE.replace("[ID]", String.valueOf(service.getServiceID()));
                        try {
                            // URL connection channel.
                            URL url = new URL(endpoint);
                            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                            // Configure request headers & timeout
                            urlConnection.setReadTimeout(30000);
                            urlConnection.setConnectTimeout(30000);
                            // GET with no body, so setDoOutput is not set and the Content-Type
                            // header below describes nothing sent.
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setDoInput(true);
                            urlConnection.setRequestProperty("Authorization", "Token " + userProfile.getToken(context));
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setRequestProperty("Accept", "application/json");
                            urlConnection.setRequestProperty("Accept-Language", userProfile.getLanguage());

                            // Connect
                            urlConnection.connect();

                            // Check for valid response code
                            final int responseCode = urlConnection.getResponseCode();
                            // Unlike requestService, this call expects 200 OK; 201 would be
                            // treated as an error.
                            if (responseCode == HttpsURLConnection.HTTP_OK) {
                                // Read the response stream and build a string containing the response
                                BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                StringBuilder builder = new StringBuilder();
                                String line = null;
                                while ((line = bufReader.readLine()) != null) {
                                    builder.append(line + "\n");
                                }
                                bufReader.close();

                                // Build the Service entity
                                final Service updatedService = ServiceEntityBinder.convertJSONToService(new JSONObject(builder.toString()));

                                // Notify success
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // As in requestService, successCallback must be non-null.
                                        successCallback.success(updatedService);
                                    }
                                });
                            } else {
                                // Read the error stream and build a string containing the response
                                BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                StringBuilder builder = new StringBuilder();
                                String line = null;
                                while ((line = bufReader.readLine()) != null) {
                                    builder.append(line + "\n");
                                }
                                bufReader.close();

                                // Same error handling as requestService: a non-JSON error body is
                                // reported with code 0, a JSON one with the real status.
                                final JSONObject errorObject = new JSONObject(builder.toString());
                                if (failureCallback != null) {
                                    Utils.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            failureCallback.failure(new Exception(buildErrorMessage(errorObject)), responseCode);
                                        }
                                    });
                                }
                            }
                        } catch(final Exception ex) {
                            ex.printStackTrace();
                            if (failureCallback != null) {
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        failureCallback.failure(ex, 0);
                                    }
                                });
                            }
                        }
                    }
                });
            }

            /**
             * Called on step cancellation (cancel() method is invoked).
             */
            @Override
            public void cancel() {
                if (cancelCallback != null) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelCallback.cancel();
                        }
                    });
                }
            }
        };

        // Create a Sequenced Operation and enqueue all steps
        SequencedOperation seqOp = new SequencedOperation();
        // Returned unstarted; the GET happens only when the operation runs this step.
        seqOp.enqueueStep(updateStep);
        return seqOp;
    }

    /**
     * Asks the server to cancel the given service by posting to its ID-specific endpoint; success
     * carries no data.
     */
    public SequencedOperation cancelService(final Context context,
                                         final Service service,
                                         final UserProfile userProfile,
                                         final VoidSuccessResponse successCallback,
                                         final FailureResponse failureCallback,
                                         final CancelResponse cancelCallback) {

        /* DO REQUEST */
        SequencedOperation.SequencerStep requestStep = new SequencedOperation.SequencerStep() {
            @Override
            public void doStep(Object previousInput, final SequencedOperation.SequencerStepCompleted completedCallback) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Built before the try, like updateService, so failures while forming the
                        // URL string are outside the catch.
                        String endpoint = "https://service-api.example" + RACCDefines.CANCEL_SERVICE.replace("[ID]", String.valueOf(service.getServiceID()));
                        try {
                            // URL connection channel.
                            URL url = new URL(endpoint);
                            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                            // Configure request headers & timeout
                            urlConnection.setReadTimeout(30000);
                            urlConnection.setConnectTimeout(30000);
                            // The POST carries no body: setDoOutput is never set and nothing is
                            // written, so only the URL and headers identify the cancellation.
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoInput(true);
                            urlConnection.setRequestProperty("Authorization", "Token " + userProfile.getToken(context));
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setRequestProperty("Accept", "application/json");
                            urlConnection.setRequestProperty("Accept-Language", userProfile.getLanguage());

                            // Connect
                            urlConnection.connect();

                            // Check for valid response code
                            final int responseCode = urlConnection.getResponseCode();
                            // On 200 the response body is closed unread; only the status decides
                            // success.
                            if (responseCode == HttpsURLConnection.HTTP_OK) {
                                urlConnection.getInputStream().close();
                                // Notify success
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // No null check on successCallback, so it must be
                                        // supplied.
                                        successCallback.success();
                                    }
                                });

                            } else {
                                // Read the error stream and build a string containing the response
                                BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                StringBuilder builder = new StringBuilder();
                                String line = null;
                                while ((line = bufReader.readLine()) != null) {
                                    builder.append(line + "\n");
                                }
                                bufReader.close();

                                // A JSON error body becomes the failure message and the status
                                // becomes errorCode; other bodies end in the catch with code 0.
                                final JSONObject errorObject = new JSONObject(builder.toString());
                                if (failureCallback != null) {
                                    Utils.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            failureCallback.failure(new Exception(buildErrorMessage(errorObject)), responseCode);
                                        }
                                    });
                                }
                            }
                        } catch(final Exception ex) {
                            ex.printStackTrace();
                            if (failureCallback != null) {
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        failureCallback.failure(ex, 0);
                                    }
                                });
                            }
                        }
                    }
                });
            }

            /**
             * Called on step cancellation (cancel() method is invoked).
             */
            @Override
            public void cancel() {
                if (cancelCallback != null) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelCallback.cancel();
                        }
                    });
                }
            }
        };

        // Create a Sequenced Operation and enqueue all steps
        SequencedOperation seqOp = new SequencedOperation();
        seqOp.enqueueStep(requestStep);
        return seqOp;
    }

    /**
     * Lists the user's past services one page at a time: pass null for the first page, or a URL
     * from a previous response to fetch the next one.
     */
    public SequencedOperation getHistoricForUser(final Context context,
                                              final UserProfile userProfile,
                                              final String nextURL,
                                              final ServicesSuccessResponse successCallback,
                                              final FailureResponse failureCallback,
                                              final CancelResponse cancelCallback) {
        /* DO REQUEST */
        SequencedOperation.SequencerStep requestStep = new SequencedOperation.SequencerStep() {
            @Override
            public void doStep(Object previousInput, final SequencedOperation.SequencerStepCompleted completedCallback) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // URL connection channel.
                            URL url = new URL(nextURL != null ? nextURL : "https://service-api.example" + RACCDefines.REQUEST_HISTORIC);
                            // nextURL is used verbatim in place of the built endpoint, so it must
                            // be an absolute https URL; an http one fails the cast and is reported
                            // with code 0.
                            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                            // Configure request headers & timeout
                            urlConnection.setReadTimeout(30000);
                            urlConnection.setConnectTimeout(30000);
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setDoInput(true);
                            urlConnection.setRequestProperty("Authorization", "Token " + userProfile.getToken(context));
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setRequestProperty("Accept", "application/json");
                            urlConnection.setRequestProperty("Accept-Language", userProfile.getLanguage());

                            // Connect
                            urlConnection.connect();

                            // Check for valid response code
                            final int responseCode = urlConnection.getResponseCode();
                            if (responseCode == HttpsURLConnection.HTTP_OK) {
                                // Read the response stream and build a string containing the response
                                BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                StringBuilder builder = new StringBuilder();
                                String line = null;
                                while ((line = bufReader.readLine()) != null) {
                                    builder.append(line + "\n");
                                }
                                bufReader.close();

                                // Build the Service entities
                                final List<Service> services = ServiceEntityBinder.convertJSONToServices(new JSONObject(builder.toString()));

                                // The whole page is converted before the callback is posted, so a
                                // conversion failure reaches the catch and no partial list is
                                // delivered.
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Passes the list's own size as totalItems, so for a page
                                        // of 10 entries the caller receives 10, whatever the total
                                        // on the server.
                                        successCallback.success(services, services.size());
                                    }
                                });
                            } else {
                                // Read the error stream and build a string containing the response
                                BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                StringBuilder builder = new StringBuilder();
                                String line = null;
                                while ((line = bufReader.readLine()) != null) {
                                    builder.append(line + "\n");
                                }
                                bufReader.close();

                                // Error handling follows the other JSON calls: the JSON message
                                // with the HTTP status, or code 0 when the body is not JSON.
                                final JSONObject errorObject = new JSONObject(builder.toString());
                                if (failureCallback != null) {
                                    Utils.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            failureCallback.failure(new Exception(buildErrorMessage(errorObject)), responseCode);
                                        }
                                    });
                                }
                            }
                        } catch(final Exception ex) {
                            ex.printStackTrace();
                            if (failureCallback != null) {
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        failureCallback.failure(ex, 0);
                                    }
                                });
                            }
                        }
                    }
                });
            }

            /**
             * Called on step cancellation (cancel() method is invoked).
             */
            @Override
            public void cancel() {
                if (cancelCallback != null) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelCallback.cancel();
                        }
                    });
                }
            }
        };

        // Create a Sequenced Operation and enqueue all steps
        SequencedOperation seqOp = new SequencedOperation();
        seqOp.enqueueStep(requestStep);
        return seqOp;
    }

    /**
     * Looks up a crane's status by a hash derived from the service's expedient; needs no
     * UserProfile and sends no Authorization or language header.
     */
    public SequencedOperation getCraneStatusForService(final Context context,
                                                 final Service service,
                                                 final CraneStatusSuccessReponse successCallback,
                                                 final FailureResponse failureCallback,
                                                 final CancelResponse cancelCallback) {

        /* DO REQUEST */
        SequencedOperation.SequencerStep requestStep = new SequencedOperation.SequencerStep() {
            @Override
            public void doStep(Object previousInput, final SequencedOperation.SequencerStepCompleted completedCallback) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // CRANE_SERVICE is used as a complete URL, not appended to the https base
                        // that the other calls use.
                        String endpoint = RACCDefines.CRANE_SERVICE;
                        // Generate the MD5 token required by the service
                        String md5HashToSign = service.getServiceExpedient() + "EXTRANET_KEY_PLACEHOLDER";
                        // md5Hex yields 32 lowercase hex digits for the 16-byte digest, and the
                        // endpoint expects them uppercase, so "0a" in the digest appears as "0A".
                        String md5Reference = md5Hex(md5HashToSign).toUpperCase();
                        // Every "[SERVICE_HASH]" in the template is replaced with the uppercase
                        // digest; this happens outside the try, so an exception here does not
                        // reach the failure callback.
                        endpoint = endpoint.replace("[SERVICE_HASH]", md5Reference);
                        try {
                            // URL connection channel.
                            URL url = new URL(endpoint);
                            // Cast to the plain HttpURLConnection type, so this endpoint may be
                            // http or https.
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                            // Configure request headers & timeout
                            urlConnection.setReadTimeout(30000);
                            urlConnection.setConnectTimeout(30000);
                            // No Accept or Content-Type header is set; the response is read as XML
                            // whatever the server labels it.
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setDoInput(true);

                            // Connect
                            urlConnection.connect();

                            // Read the response stream
                            InputStream responseStream = urlConnection.getInputStream();

                            // Auxiliary XML parser structs.
                            XmlPullParserFactory pullParserFactory;
                            XmlPullParser parser;

                            // The response status is never checked explicitly; for a 4xx or 5xx
                            // status getInputStream throws an IOException, so those cases arrive
                            // at the catch with code 0, and any other status is parsed as XML.
                            pullParserFactory = XmlPullParserFactory.newInstance();
                            parser = pullParserFactory.newPullParser();
                            // Namespace processing is off, so element names are matched as they
                            // appear in the document, prefixes included.
                            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                            // A null encoding lets the parser take the encoding from the XML
                            // declaration or its default.
                            parser.setInput(responseStream, null);
                            // The binder consumes the parser and so reads the whole stream before
                            // it is closed on the next line; a malformed document throws and is
                            // reported with code 0.
                            final CraneStatus status = ServiceEntityBinder.convertXmlPullParserToCraneStatus(parser);

                            // Closed only on the success path; on an exception the stream is left
                            // to the catch and is not closed there.
                            responseStream.close();
                            // Unlike the JSON calls, this one checks successCallback for null
                            // before posting.
                            if (successCallback != null) {
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        successCallback.success(status);
                                    }
                                });
                            }
                        } catch(final Exception ex) {
                            ex.printStackTrace();
                            if (failureCallback != null) {
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Every crane-status failure, HTTP error or parse error
                                        // alike, reaches the caller with code 0, because no status
                                        // code is ever read.
                                        failureCallback.failure(ex, 0);
                                    }
                                });
                            }
                        }
                    }
                });
            }

            /**
             * Called on step cancellation (cancel() method is invoked).
             */
            @Override
            public void cancel() {
                if (cancelCallback != null) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelCallback.cancel();
                        }
                    });
                }
            }
        };

        // Create a Sequenced Operation and enqueue all steps
        SequencedOperation seqOp = new SequencedOperation();
        seqOp.enqueueStep(requestStep);
        return seqOp;
    }

    /**
     * Posts a rating for a finished service; a negative evaluation ignores the given message and
     * rating and sends fixed values instead.
     */
    public SequencedOperation evaluateService(final Context context,
                                            final Service service,
                                            final UserProfile userProfile,
                                            final Boolean isPositive,
                                            final String message,
                                            final int rating,
                                            final VoidSuccessResponse successCallback,
                                            final FailureResponse failureCallback,
                                            final CancelResponse cancelCallback) {

        /* DO REQUEST */
        SequencedOperation.SequencerStep requestStep = new SequencedOperation.SequencerStep() {
            @Override
            public void doStep(Object previousInput, final SequencedOperation.SequencerStepCompleted completedCallback) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Same "[ID]" substitution as updateService and cancelService, built
                        // outside the try.
                        String endpoint = "https://service-api.example" + RACCDefines.RATE_SERVICE.replace("[ID]", String.valueOf(service.getServiceID()));
                        try {
                            // URL connection channel.
                            URL url = new URL(endpoint);
                            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                            // Prepare JSON
                            JSONObject requestObject = new JSONObject();
                            // isPositive is unboxed here, so it must not be null; "1" marks a
                            // positive rating and "2" a negative one, both sent as strings.
                            requestObject.put("rating_status", (isPositive) ? "1" : "2");
                            // A positive evaluation sends the int rating as a JSON number, for
                            // example 4, while a negative one sends the string "0", so the field's
                            // JSON type depends on isPositive.
                            requestObject.put("rating", (isPositive) ? rating : "0");
                            // The free-text message is sent only for positive evaluations; a
                            // negative one always sends an empty string.
                            requestObject.put("rating_message", (isPositive) ? message : "");

                            // Configure request headers & timeout
                            urlConnection.setReadTimeout(30000);
                            urlConnection.setConnectTimeout(30000);
                            // Unlike cancelService, this POST carries a JSON body, so
                            // setDoOutput(true) is set below.
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoInput(true);
                            urlConnection.setDoOutput(true);
                            urlConnection.setRequestProperty("Authorization", "Token " + userProfile.getToken(context));
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setRequestProperty("Accept", "application/json");
                            urlConnection.setRequestProperty("Accept-Language", userProfile.getLanguage());

                            // Connect
                            urlConnection.connect();

                            // Write JSON body to the request (as UTF-8 text)
                            DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
                            // The body is written after connect() and closed before the status is
                            // read, as in requestService.
                            writer.write(requestObject.toString().getBytes("UTF-8"));
                            writer.close();

                            // Check for valid response code
                            final int responseCode = urlConnection.getResponseCode();
                            // Only 200 is accepted; the response body is closed unread on success.
                            if (responseCode == HttpsURLConnection.HTTP_OK) {
                                urlConnection.getInputStream().close();
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        successCallback.success();
                                    }
                                });
                            } else {
                                // Read the error stream and build a string containing the response
                                BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                StringBuilder builder = new StringBuilder();
                                String line = null;
                                while ((line = bufReader.readLine()) != null) {
                                    builder.append(line + "\n");
                                }
                                bufReader.close();

                                // A non-JSON error body throws and ends in the catch with code 0;
                                // a JSON one gives its message and the real status.
                                final JSONObject errorObject = new JSONObject(builder.toString());
                                if (failureCallback != null) {
                                    Utils.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            failureCallback.failure(new Exception(buildErrorMessage(errorObject)), responseCode);
                                        }
                                    });
                                }
                            }
                        } catch(final Exception ex) {
                            ex.printStackTrace();
                            if (failureCallback != null) {
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        failureCallback.failure(ex, 0);
                                    }
                                });
                            }
                        }
                    }
                });
            }

            /**
             * Called on step cancellation (cancel() method is invoked).
             */
            @Override
            public void cancel() {
                if (cancelCallback != null) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelCallback.cancel();
                        }
                    });
                }
            }
        };

        // Create a Sequenced Operation and enqueue all steps
        SequencedOperation seqOp = new SequencedOperation();
        seqOp.enqueueStep(requestStep);
        return seqOp;
    }

    /*
*****************************************************************************************************
* PRIVATE METHODS
*****************************************************************************************************
*/
    private String md5Hex (String message) {
        // Returns the MD5 digest of the message as lowercase hex text, or null if the runtime has
        // no MD5 provider.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII expedients hash according
            // to the device's encoding.
            byte[] hash = md.digest(message.getBytes());
            StringBuffer hexString = new StringBuffer();
            // For 16 digest bytes the loop emits 32 characters: OR-ing with 0x100 forces three hex
            // digits and substring(1, 3) keeps the last two, so byte 0x0A gives 0x10A, "10a", then
            // "0a", and byte -1 gives 0x1FF, "1ff", then "ff".
            for (int i = 0; i < hash.length; i++) {
                // Two lowercase hex digits per byte, zero-padded
                hexString.append(Integer.toHexString(hash[i] & 0xFF | 0x100).substring(1, 3));
            }
            // Lowercase output; getCraneStatusForService uppercases it before use.
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {

        }
        // Reached only when NoSuchAlgorithmException is thrown; the exception is swallowed and the
        // caller receives null.
        return null;
    }

    /**
     * Flattens a server error object into one line per message, for example
     * {"phone":["Required."],"detail":["Expired."]} gives "Phone: Required.\nExpired.\n".
     */
    private String buildErrorMessage(JSONObject errorObject) {
        // An empty error object leaves this empty, so the failure Exception then has an empty
        // message.
        String message = "";
        // Visits every top-level key in the order the JSONObject yields them; nested objects and
        // non-string scalars contribute nothing.
        Iterator<String> iterator = errorObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();

            try {
                Object obj = errorObject.get(key);
                // Each array element becomes its own line, so a key with two messages gives two
                // lines, each with the key prefix.
                if (obj instanceof JSONArray) {
                    for (int i = 0 ; i < ((JSONArray)obj).length() ; i++) {
                        // Messages under "detail", in any letter case, are shown without a prefix,
                        // because that key names no field.
                        if (!key.equalsIgnoreCase("detail")) {
                            // Only the first character of the key is uppercased, so "first_name"
                            // becomes "First_name: " and not a reformatted label.
                            message += key.substring(0,1).toUpperCase() + key.substring(1);
                            message += ": ";
                        }
                        message += ((JSONArray)obj).getString(i);
                        message += "\n";
                    }
                } else if (obj instanceof String) {
                    // A plain string value is appended without its key, whatever the key is.
                    message += obj;
                    message += "\n";
                }
            } catch (JSONException e) {
                // Any JSONException discards the text collected so far and returns the fixed
                // message "Error".
                return "Error";
            }
        }
        // Every line, including the last, ends with "\n".
        return message;
    }

    /*
*****************************************************************************************************
* UTILS
*****************************************************************************************************
*/
    protected static class BackgroundExecutor {
        /**
         * One cached pool shared by all requests: it creates threads as needed and reuses idle
         * ones, so concurrent calls never queue behind each other.
         */
        private static Executor executor = Executors.newCachedThreadPool();

        /**
         * Submits the runnable and returns immediately; results come back only through the
         * callbacks the runnable posts.
         */
        public static void execute(Runnable runnable) {
            executor.execute(runnable);
        }
    }
}
