/*
 * Holds the handlers that request new video message counts, call centre status and the user's
 * communication modes from the server, plus the call that saves a chosen mode there. Each request
 * method takes a Long argument it never reads and reads the session hash and login from the
 * configuration service. Results are written back into that service and announced on the default
 * EventBus so listeners can refresh. mConfigurationService is a public field that must be assigned
 * before any method is called, since every method dereferences it.
 */
package org.fenvavia.imsdroid.Utils;

import android.text.TextUtils;
import android.util.Log;

import fr.drasatra.djanah.MyEventBusIndex;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.fenvavia.imsdroid.CallCenterStatus.Model.GetStatus;
import org.fenvavia.imsdroid.CallCenterStatus.retrofit.CallCenterStatusService;
import org.fenvavia.imsdroid.Competence.Model.AvailableCompetences;
import org.fenvavia.imsdroid.Competence.Model.AvailableCompetencesResponse;
import org.fenvavia.imsdroid.Competence.Model.GetCompetence;
import org.fenvavia.imsdroid.Competence.Model.GetCompetenceMediaType;
import org.fenvavia.imsdroid.Competence.Model.GetCompetenceMediaTypeResponse;
import org.fenvavia.imsdroid.Competence.Model.Response;
import org.fenvavia.imsdroid.Competence.retrofit.CompetenceService;
import org.fenvavia.imsdroid.Screens.ScreenWidgets;
import org.fenvavia.imsdroid.Utils.EventBusEvents.HideStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.SetSkillEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateVMEvent;
import org.fenvavia.imsdroid.VideoMail.retrofit.VideoMailService;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class ObservablesHelper {
    private static final String TAG = ObservablesHelper.class.getCanonicalName();
    public INgnConfigurationService mConfigurationService;
    EventBus eventBus = EventBus.builder().addIndex(new MyEventBusIndex()).build();
    private boolean openingHoursRequestTerminated = false;
    private Boolean isCallCenterOpen = false;
    /**
     * 0 when the centre is closed, 1 when it is open with no available agent, and 2 when at least
     * one agent is available; reset at the start of each 200 response.
     */
    private int callCenterStatus=0;

    public void updateVideoMailCountDisposable(Long aLong) {
        try {
            String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
            String identity = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

            // Both the hash and the login are required; if either is empty, no request is sent.
            if (!TextUtils.isEmpty(hashTemp) && !TextUtils.isEmpty(identity)) {
                VideoMailService videoMailService = RetrofitClientRxJava.getRetrofitInstance().create(VideoMailService.class);
                // There is no observeOn, so setMessagesNumber runs on an io thread; it only writes
                // configuration and posts an event.
                videoMailService.getNewVideoMailDisposable(identity, hashTemp)
                        .map(newVideoMail -> newVideoMail.getResponseCount())
                        .subscribeOn(Schedulers.io())   // thread on which the task is performed
                        .subscribe(this::setMessagesNumber, this::handleVideoMailErrors);   // in case success new data is pushed, in case of error, message is logged
            }
        } catch (Exception e) {
            Log.d(TAG, "updateVideoMailCountDisposable Exception: " + e.getMessage());
        }
    }

    public void setMessagesNumber(int p_nbMessage) {
        Log.d(TAG, "Videomail: number of new messages: " + p_nbMessage);

        String nbOfNewMessages;
        // Caps the stored badge text: 150 is stored as "99+" and 7 as "7".
        if (p_nbMessage > 99) {
            nbOfNewMessages = new String("99+");
        } else {
            nbOfNewMessages = Integer.toString(p_nbMessage);
        }

        mConfigurationService.putString("IVES_VIDEO_MESSAGES_NUMBER.", nbOfNewMessages, true);

        final UpdateVMEvent updateVMEvent = new UpdateVMEvent();
        // Posted after the count is stored, so a subscriber that reads the configuration sees the
        // new value.
        EventBus.getDefault().post(updateVMEvent);
    }

    private void handleVideoMailErrors(Throwable error) {
        Log.e(TAG, "handleVideoMailErrors: " + error.getMessage());
    }

    public void  updateCallCenterStatusDisposable(Long aLong) {
        try {
            String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
            if (!TextUtils.isEmpty(hashTemp)) {
                CallCenterStatusService callCenterStatusService = RetrofitClientRxJava.getRetrofitInstance().create(CallCenterStatusService.class);
                // The result is delivered on the Android main thread because the handler may
                // redraw widgets through ScreenWidgets.
                callCenterStatusService.getStatusDisposable(hashTemp)
                        .subscribeOn(Schedulers.newThread())
                        .map(status -> status)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleCallCenterStatusResponse, this::handleCallCenterStatusErrors);
            }
        } catch (Exception e) {
            Log.d(TAG, "updateStatusDisposable Exception: " + e.getMessage());
        }
    }

    private void handleCallCenterStatusResponse(GetStatus getStatus) {
        Log.d(TAG, "handleCallCenterStatusResponse");
        // Any HTTP code other than 200 posts HideStatusEvent instead of updating the stored
        // status.
        if (getStatus.getHttpResponseCode() == 200) {
            callCenterStatus = 0; isCallCenterOpen = false;
            int nbWaitingUsers = 0;
            try {
                // Top-level values that are JSON objects are groups keyed by competence name, each
                // with availableagentcount and waitingusers; finding any such object marks the
                // centre open.
                JSONObject jsonObject = new JSONObject((Map) getStatus.getResponse().getCallCenterStatus());
                ArrayList<String> competenceList = new ArrayList<>();
                Log.d(TAG, "object json: " + jsonObject.toString());
                Iterator<String> keys = jsonObject.keys();
                int availableAgentCount = 0;
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (jsonObject.get(key) instanceof JSONObject) {
                        isCallCenterOpen = true;
                        JSONObject subJsonObject = (JSONObject) jsonObject.get(key);
                        Iterator<String> subkeys = subJsonObject.keys();
                        while(subkeys.hasNext()) {
                            String subKey = subkeys.next();
                            JSONObject jsonObjectcompetence = (JSONObject) subJsonObject.get(subKey);
                            // A competence found in several groups is counted once, with the
                            // figures from the first group where it appears.
                            if (!competenceList.contains(subKey)) {
                                competenceList.add(subKey);
                                if(jsonObjectcompetence.getString("availableagentcount") != null){
                                    // Counts are parsed as double and truncated, so "2.0" adds 2.
                                    // A missing field makes getString throw, and the catch below
                                    // logs it, abandoning the remaining keys.
                                    availableAgentCount += (int) Double.parseDouble(jsonObjectcompetence.getString("availableagentcount"));
                                }
                                if(jsonObjectcompetence.getString("waitingusers") != null){
                                    nbWaitingUsers += (int) Double.parseDouble(jsonObjectcompetence.getString("waitingusers"));
                                }
                            }
                        }
                    }
                    // This block runs once per top-level key, so the status is stored and
                    // UpdateStatusEvent posted after each key, with running totals. Example: key
                    // one holds A with 0 agents and 2 waiting; key two holds A again plus B with 1
                    // agent and 3 waiting. After key one, status 1 and 2 waiting are stored; after
                    // key two, status 2 and 5 waiting are stored.
                    if(isCallCenterOpen) {
                        if (availableAgentCount > 0) {
                            callCenterStatus = 2;
                        } else {
                            callCenterStatus = 1;
                        }
                    }
                    setCallCenterAvailability(callCenterStatus, nbWaitingUsers);
                    // Widgets are redrawn here only when the opening-hours setting is the string
                    // "true", ignoring case; any other value, including null, gives false.
                    if (Boolean.valueOf(AppConfigurationSingleton.getInstance().getCallCenterOpeningHours())) {
                        ScreenWidgets.getInstance().displayCallCenterStatus();
                        ScreenWidgets.getInstance().displayCallCenterAwaitingUsers();
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "handleStatusResponse Exception: " + e.getMessage());
            }
            AppConfigurationSingleton.getInstance().getCallCenterOpeningHours();
        } else {
            final HideStatusEvent hideStatusEvent = new HideStatusEvent();
            EventBus.getDefault().post(hideStatusEvent);
        }
    }

    private void setCallCenterAvailability(int p_status, int p_nbUsersInQueue) {
        // Both values are written before the event is posted, so listeners read the new numbers.
        mConfigurationService.putInt("IVES_CALL_CENTER_AVAILABILITY.", p_status, true);
        mConfigurationService.putInt("IVES_CALL_CENTER_WAITING_USERS.", p_nbUsersInQueue, true);

        final UpdateStatusEvent updateStatusEvent = new UpdateStatusEvent();
        EventBus.getDefault().post(updateStatusEvent);
    }

    private void handleCallCenterStatusErrors(Throwable error) {
        Log.e(TAG, "handleCallCenterStatusErrors: " + error.getMessage());
    }

    public void handleGetCompetenceDisposable(Long aLong) {
        try {
            String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
            String identity = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

            if (!TextUtils.isEmpty(hashTemp) && !TextUtils.isEmpty(identity)) {
                CompetenceService competenceService = RetrofitClientRxJava.getRetrofitInstance().create(CompetenceService.class);
                // The two requests run independently on io threads, write different keys, and may
                // complete in either order.
                competenceService.getCompetenceDisposable(identity, hashTemp)
                        .map( resp -> {return (resp);} )
                        .subscribeOn(Schedulers.io())
                        .subscribe(this::handleGetCompetenceResponse, this::handleGetCompetenceErrors);

                competenceService.getCompetenceAvailable(identity, hashTemp, "On")
                        .map( resp -> {return (resp);} )
                        .subscribeOn(Schedulers.io())
                        .subscribe(this::handleCompetenceAvailableResponse, this::handleCompetenceAvailableErrors);
                }
        } catch (Exception e) {
            Log.d(TAG, "handleGetCompetenceDisposable Exception: " + e.getMessage());
        }
    }

    private void handleCompetenceAvailableResponse(AvailableCompetences availableCompetences) {
        List<AvailableCompetencesResponse> availableCompetencesResponseList = availableCompetences.getResponse();

        // An empty response leaves the previously stored list untouched.
        if (availableCompetencesResponseList.size() > 0) {
            JSONArray jsonArraycompetenceList = new JSONArray();

            for (int i = 0; i < availableCompetencesResponseList.size(); i++) {
                String currentComp = availableCompetencesResponseList.get(i).getCompetence();
                Log.d(TAG, "handleCompetenceAvailableResponse: currentComp= " + currentComp);

                jsonArraycompetenceList.put(currentComp);
            }

            if (jsonArraycompetenceList.length()>0) {
                // Stored as a JSON array of codes, the form IvesCommunicationModeDialogPreference
                // parses from this same key.
                mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE_LIST.", jsonArraycompetenceList.toString(), true);
            }
        }
    }

    private void handleCompetenceAvailableErrors(Throwable error) {
        Log.e(TAG, "handleCompetenceAvailableErrors: " + error.getMessage());
    }

    private void handleGetCompetenceResponse(GetCompetence getCompetence) {
        ArrayList<Response> responseList = getCompetence.getResponse();

        // Each entry overwrites the same key, so with several competences only the last one stays
        // stored; an empty list writes nothing.
        for (int i = 0; i < responseList.size(); i++) {
            String currentComp = responseList.get(i).getCompetence();
            Log.d(TAG, "handleGetCompetenceResponse: competence User= " + currentComp);
            mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", currentComp, true);
        }
    }

    private void handleGetCompetenceMediaTypeResponse(GetCompetenceMediaType getCompetence) {
        List<GetCompetenceMediaTypeResponse> responseList = getCompetence.getResponse();

        if (responseList.size() > 0) {
            for (int i = 0; i < responseList.size(); i++) {
                String currentMediaType = responseList.get(i).getMediaType();
                String currentCompetence = responseList.get(i).getCompetence();
                responseList.get(i).getMuteAudioSourd();
                String currentTypeComp = responseList.get(i).getTypeComp();
                NgnMediaType currentNgnMediaType;

                // Only "AT" selects AudioT140; "AVT" and any other value reach AudioVideoT140,
                // because the default label sits just above case "AVT".
                switch (currentMediaType) {
                    case "AT":
                        currentNgnMediaType = NgnMediaType.AudioT140;
                        break;
                    default:
                    case "AVT":
                        currentNgnMediaType = NgnMediaType.AudioVideoT140;
                        break;
                }
                // Each entry overwrites the same two keys, so the last entry's media type and
                // competence win.
                mConfigurationService.putString("IVES_DJANAH_OVERRIDE_MEDIA_TYPE.", currentNgnMediaType.toString(), true);
                mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", currentCompetence, true);
                Log.d(TAG, "handleGetCompetenceMediaTypeResponse: mediatype= " + currentNgnMediaType.toString() + " / competence= " + currentCompetence + " / typeComp= " + currentTypeComp);
            }
        }
    }

    public void storeCommunicationModeIntoDB(String p_skill) {
            // The mode is saved locally before the request, so it stays saved even when the server
            // call fails.
            mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", p_skill, true);
            try {
                String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
                String identity = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
                // Uses the callback-based RetrofitClient rather than the Rx one; enqueue returns
                // at once, and the callback later posts the outcome as a SetSkillEvent.
                CompetenceService competenceService = RetrofitClient.getRetrofitInstance().create(CompetenceService.class);
                competenceService.putCompetence(identity, hashTemp, p_skill).enqueue(new Callback<GetCompetence>() {
                    @Override
                    public void onResponse(Call<GetCompetence> call, retrofit2.Response<GetCompetence> response) {
                        if(response.isSuccessful()) {
                            Log.d(TAG, "putCompetence finished with success.");
                            final SetSkillEvent setSkillEvent = new SetSkillEvent("event-set-skill-request-success");
                            EventBus.getDefault().post(setSkillEvent);
                        } else {
                            Log.d(TAG, "putCompetence finished with error.");
                            Log.d(TAG, "No response from API. Error code= " + response.code());
                            // A non-successful HTTP answer and a network failure post the same
                            // error string, so subscribers cannot tell them apart.
                            final SetSkillEvent setSkillEvent = new SetSkillEvent("event-set-skill-request-error");
                            EventBus.getDefault().post(setSkillEvent);
                        }
                    }

                    @Override
                    public void onFailure(Call<GetCompetence> call, Throwable t) {
                        Log.d(TAG, "putCompetence onFailure: " + t.getMessage());
                        final SetSkillEvent setSkillEvent = new SetSkillEvent("event-set-skill-request-error");
                        EventBus.getDefault().post(setSkillEvent);
                    }
                });
            } catch (Exception e) {
                // Catches only errors thrown while building or enqueuing the request, not those
                // reported later to the callback.
                Log.e(TAG, "storeCommunicationModeIntoDB failed "+ e.getMessage());
            }
    }

    private void handleGetCompetenceErrors(Throwable error) {
        Log.e(TAG, "handleGetCompetenceErrors: " + error.getMessage());
    }
}
