/*
 * Sends each app, beacon-locator and user-interface event to every registered EventFactory. Each
 * public method walks the factories list in the order they were added and asks each factory for a
 * new Event keyed by one of the three enums. It then sets labelled values on that Event and calls
 * record(). The only shared state is that list, filled through add, so until something is added
 * every logging call does nothing. Values reach Event through four setValue forms (String, int,
 * double, boolean), so Java widens long, byte and float arguments to the double or int form, and
 * beacon byte arrays are turned into uppercase hex text by bytesToHex first.
 */
package com.norvelor.encuratecore.logging;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.models.GPSModel;
import com.norvelor.encuratecore.models.GalleryItemModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.SocialMediaModel;
import com.norvelor.encuratecore.models.TourModel;

import java.util.ArrayList;

/**
 * Keeps no per-event state, and each call builds a separate Event per factory, so one factory's
 * Event never gets another's values. If any step throws, such as a null model in a method that
 * reads its fields, the loop stops and the factories after it get no event for that call.
 */
public class EventLogger {

    /**
     * The lifecycle hooks from here to appWillTerminate carry no values; each creates the matching
     * AppEvent and records it at once, one per factory.
     */
    public void appDidBecomeActive(){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.DidBecomeActive);
            event.record();
        }
    }

    public void appDidFinishLaunching(){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.DidFinishLaunching);
            event.record();
        }
    }

    public void appWillResignActive(){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.WillResignActive);
            event.record();
        }
    }

    public void appDidEnterBackground(){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.DidEnterBackground);
            event.record();
        }
    }

    public void appWillEnterForeground(){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.WillEnterForeground);
            event.record();
        }
    }

    public void appWillTerminate(){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.WillTerminate);
            event.record();
        }
    }

    /**
     * The path is labelled "path" here and in appEndConfigLoad, so a begin and end pair for one
     * file can be matched by that value.
     */
    public void appBeginConfigLoad(String path){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.BeginConfigLoad);
            event.setValue(path,"path");
            event.record();
        }
    }

    public void appEndConfigLoad(String path){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.EndConfigLoad);
            event.setValue(path,"path");
            event.record();
        }
    }

    /**
     * All three appLoadError overloads use the LoadError event and put message under "file" and
     * path under "key". This one adds the exception's getMessage() under "message" only when ex is
     * not null, so a null exception gives the same two fields as the two-argument form.
     */
    public void appLoadError(String message, String path, Exception ex){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.LoadError);
            event.setValue(message, "file");
            event.setValue(path,"key");
            if(ex != null)
                event.setValue(ex.getMessage(),"message");
            event.record();
        }
    }

    public void appLoadError(String message, String path){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.LoadError);
            event.setValue(message, "file");
            event.setValue(path,"key");
            event.record();
        }
    }

    /**
     * The third String is labelled "value", not "message", so it lands in a different field from
     * the exception text of the first overload.
     */
    public void appLoadError(String message, String path, String error){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.LoadError);
            event.setValue(message, "file");
            event.setValue(path,"key");
            event.setValue(error,"value");
            event.record();
        }
    }

    public void appIntegrityError(String error){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.IntegrityError);
            event.setValue(error,"error");
            event.record();
        }
    }

    /**
     * Integrity errors and asset download errors both store their text under the label "error";
     * only the event type tells them apart.
     */
    public void assetDownloadError(String error){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.AssetDownloadError);
            event.setValue(error,"error");
            event.record();
        }
    }

    /**
     * A null exception still records a RunTimeError, only without a "message" field.
     */
    public void appRunTimeError(Exception ex){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.RunTimeError);
            if(ex != null)
                event.setValue(ex.getMessage(),"message");
            event.record();
        }
    }

    /**
     * Reuses the RunTimeError event with the fixed text "failed to create dir", so these entries
     * differ from appRunTimeError ones by their extra "path" and "dir" fields.
     */
    public void appRunTimeErrorMkDir(String path, String dirName){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.RunTimeError);
            event.setValue("failed to create dir","message");
            event.setValue(path,"path");
            event.setValue(dirName, "dir");
            event.record();
        }
    }

    /**
     * Start, pause and resume share one layout: id, short name, and the runtime class as
     * Class.toString gives it, which reads "class " followed by the fully qualified name, so a
     * subclass of TourModel shows its own name.
     */
    public void appStartTour(TourModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.StartTour);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    /**
     * duration is a long and Event has no long form, so Java widens it to the double overload; for
     * example 90000 arrives as 90000.0.
     */
    public void appStopTour(TourModel model, long duration){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.StopTour);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.setValue(duration, "duration");
            event.record();
        }
    }

    public void appPauseTour(TourModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.PauseTour);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    public void appResumeTour(TourModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.ResumeTour);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    /**
     * Each survey method records its own AppEvent. Only ExternalSurvey adds a url, and
     * SubmitSurvey pairs one question with its answer under "question" and "response", so each
     * submitted answer is a separate event.
     */
    public void ExternalSurvey(String url){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.ExternalSurvey);
            event.setValue(url,"url");
            event.record();
        }
    }

    public void StartSurvey(){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.StartSurvey);
            event.record();
        }
    }

    public void CancelSurvey(){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.CancelSurvey);
            event.record();
        }
    }

    public void SubmitSurvey(String question, String answer){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.SubmitSurvey);
            event.setValue(question,"question");
            event.setValue(answer,"response");
            event.record();
        }
    }

    public void LaterSurvey(){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.LaterSurvey);
            event.record();
        }
    }

    public void RejectSurvey(){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.RejectSurvey);
            event.record();
        }
    }

    /**
     * liveEventsDownloaded and assetDownloaded both put their address under "url"; only the event
     * type distinguishes them.
     */
    public void liveEventsDownloaded(String url) {
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.LiveEventsDownloaded);
            event.setValue(url,"url");
            event.record();
        }
    }

    /**
     * The timestamp goes under "id" and the literal "PublishHistory" under "type", the same pair
     * that liveEventsCheckDidComplete writes, so the begin and complete events of one check share
     * both fields.
     */
    public void liveEventsCheckDidBegin(String timeStamp) {
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.LiveEventsCheckDidBegin);
            event.setValue(timeStamp,"id");
            event.setValue("PublishHistory","type");
            event.record();
        }
    }

    public void liveEventsCheckDidComplete(String timeStamp) {
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.LiveEventsCheckDidComplete);
            event.setValue(timeStamp,"id");
            event.setValue("PublishHistory","type");
            event.record();
        }
    }

    /**
     * Unlike liveEventsDownloaded, this method stores the url under the label "path".
     */
    public void appLiveEventsLoad(String url){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.LiveEventsLoad);
            event.setValue(url,"path");
            event.record();
        }
    }

    public void assetDownloaded(String url){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(AppEvent.AssetDownloaded);
            event.setValue(url,"url");
            event.record();
        }
    }

    /**
     * The namespace bytes are hex-encoded before logging; for example {0x0A, (byte)0xF3} becomes
     * "0AF3". A null array throws inside bytesToHex after the event is created but before record
     * is reached.
     */
    public void locatorStartMonitoringBeaconGroup(byte[] ns){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.StartMonitoringBeaconGroup);
            event.setValue(bytesToHex(ns),"ns");
            event.record();
        }
    }

    public void locatorStopMonitoringBeaconGroup(byte[] ns){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.StopMonitoringBeaconGroup);
            event.setValue(bytesToHex(ns),"ns");
            event.record();
        }
    }

    /**
     * Besides the hex namespace and instance id, tx is a byte and widens to the int overload, tmp
     * goes to the double overload and mv to the int one. The locator id string is stored under
     * "lctrID".
     */
    public void locatorEddy(byte[] ns, byte[] instanceId, int rssi, String id, byte tx, double tmp, int mv){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.Eddy);
            event.setValue(bytesToHex(ns),"ns");
            event.setValue(bytesToHex(instanceId),"id");
            event.setValue(tx,"tx");
            event.setValue(rssi,"rssi");
            event.setValue(id,"lctrID");
            event.setValue(tmp,"tmp");
            event.setValue(mv,"mv");
            event.record();
        }
    }

    /**
     * Uses the same Eddy event and labels as the overload above, without the "tmp" and "mv"
     * fields.
     */
    public void locatorEddy(byte[] ns, byte[] instanceId, int rssi, String id, byte tx){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.Eddy);
            event.setValue(bytesToHex(ns),"ns");
            event.setValue(bytesToHex(instanceId),"id");
            event.setValue(tx,"tx");
            event.setValue(rssi,"rssi");
            event.setValue(id,"lctrID");
            event.record();
        }
    }

    /**
     * Both tx and txURL are bytes widened to the int overload, and they are stored under the
     * separate labels "tx" and "txURL".
     */
    public void locatorEddyURL(byte[] ns, byte[] instanceId, int rssi, String id, byte tx, String url, byte txURL){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.EddyURL);
            event.setValue(bytesToHex(ns),"ns");
            event.setValue(bytesToHex(instanceId),"id");
            event.setValue(tx,"tx");
            event.setValue(rssi,"rssi");
            event.setValue(id,"lctrID");
            event.setValue(txURL,"txURL");
            event.setValue(url,"url");
            event.record();
        }
    }

    /**
     * The temperature goes under "tmp", as in the plain Eddy overload. pduCount, uptime and vers
     * go under the short labels "pdu", "up" and "version", each through the int overload.
     */
    public void locatorEddyTLM(byte[] ns, byte[] instanceId, int rssi, String id, byte tx, double temperature, int mv, int pduCount, int uptime, int vers){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.EddyTLM);
            event.setValue(bytesToHex(ns),"ns");
            event.setValue(bytesToHex(instanceId),"id");
            event.setValue(tx,"tx");
            event.setValue(rssi,"rssi");
            event.setValue(id,"lctrID");
            event.setValue(temperature,"tmp");
            event.setValue(mv,"mv");
            event.setValue(pduCount,"pdu");
            event.setValue(uptime,"up");
            event.setValue(vers,"version");
            event.record();
        }
    }

    /**
     * Logs only the hex ids and the signal strength; this method has no locator id to put under
     * "lctrID".
     */
    public void locatorUnknownEddy(byte[] ns, byte[] instanceId, int rssi){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.UnknownEddy);
            event.setValue(bytesToHex(ns),"ns");
            event.setValue(bytesToHex(instanceId),"id");
            event.setValue(rssi,"rssi");
            event.record();
        }
    }

    /**
     * activeId goes under "lctrID" and previousId under "prevID", with the elapsed duration since
     * the last change.
     */
    public void locatorActive(String activeId, String previousId, long sinceLastChange){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.Active);
            event.setValue(activeId,"lctrID");
            event.setValue(previousId,"prevID");
            event.setValue(sinceLastChange,"duration");
            event.record();
        }
    }

    /**
     * Writes the same three fields and labels as locatorActive, but under the Current event.
     */
    public void locatorCurrent(String currentId, String previousId, long sinceLastChange){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.Current);
            event.setValue(currentId,"lctrID");
            event.setValue(previousId,"prevID");
            event.setValue(sinceLastChange,"duration");
            event.record();
        }
    }

    /**
     * Without a current id the event carries only "prevID" and "duration". It shares the Current
     * event with the three-argument form, so the missing "lctrID" is what separates the two.
     */
    public void locatorCurrent(String previousId, long sinceLastChange){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.Current);
            event.setValue(previousId,"prevID");
            event.setValue(sinceLastChange,"duration");
            event.record();
        }
    }

    public void locatorInject(String id){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.Inject);
            event.setValue(id,"lctrID");
            event.record();
        }
    }

    /**
     * The id comes from model.getLocator().getId(), so a model whose locator is null throws before
     * record is called; locatorGeoFenceExit reads it the same way.
     */
    public void locatorGeoFenceEnter(GPSModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.GeoFenceEnter);
            event.setValue(model.getLocator().getId(),"lctrID");
            event.record();
        }
    }

    public void locatorGeoFenceExit(GPSModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.GeoFenceExit);
            event.setValue(model.getLocator().getId(),"lctrID");
            event.record();
        }
    }

    /**
     * accuracy is a float and widens to the double overload, like latitude and longitude.
     */
    public void locatorGPS(double latitude, double longitude, float accuracy){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(LocatorEvent.GPS);
            event.setValue(latitude,"lat");
            event.setValue(longitude,"long");
            event.setValue(accuracy,"acc");
            event.record();
        }
    }

    /**
     * Null and empty strings are skipped rather than set, so an event may carry "old", "new", both
     * or neither. The null check runs first, so equals is never called on null.
     */
    public void uxPush(String old, String now) {
        for (EventFactory factory : factories) {
            Event event = factory.createEvent(UserExperienceEvent.Push);
            if (old != null && !old.equals(""))
                event.setValue(old, "old");
            if (now != null && !now.equals(""))
                event.setValue(now, "new");
            event.record();
        }
    }

    /**
     * Applies the same skipping rule to four fields. For example old = "", now = "Map", poiId =
     * null and locatorId = "L1" yields only "new" = "Map" and "loc" = "L1".
     */
    public void uxPush(String old, String now, String poiId, String locatorId) {
        for (EventFactory factory : factories) {
            Event event = factory.createEvent(UserExperienceEvent.Push);
            if (old != null && !old.equals(""))
                event.setValue(old, "old");
            if (now != null && !now.equals(""))
                event.setValue(now, "new");
            if (poiId != null && !poiId.equals(""))
                event.setValue(poiId, "poi");
            if (locatorId != null && !locatorId.equals(""))
                event.setValue(locatorId, "loc");
            event.record();
        }
    }

    /**
     * Like and UnLike use the full name for "name", whereas the media, social and search methods
     * below use the short name.
     */
    public void uxLike(PointOfInterestModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.Like);
            event.setValue(model.getId(),"id");
            event.setValue(model.getFullName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    public void uxUnLike(PointOfInterestModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.UnLike);
            event.setValue(model.getId(),"id");
            event.setValue(model.getFullName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    /**
     * Video play, pause and resume record only id, short name and runtime class. Each call is a
     * separate event, and no play or pause state is kept here to pair them.
     */
    public void uxVideoPlay(GalleryItemModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.VideoPlay);
            event.setValue(model.getId(), "id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    public void uxVideoPause(GalleryItemModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.VideoPause);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    public void uxVideoResume(GalleryItemModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.VideoResume);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    /**
     * progress is stored under "duration" through the int overload and aborted through the boolean
     * one; uxAudioFinish below uses the same labels.
     */
    public void uxVideoFinish(GalleryItemModel model, int progress, boolean aborted){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.VideoFinish);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.setValue(progress,"duration");
            event.setValue(aborted,"aborted");
            event.record();
        }
    }

    public void uxAudioPlay(GalleryItemModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.AudioPlay);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    public void uxAudioPause(GalleryItemModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.AudioPause);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    public void uxAudioResume(GalleryItemModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.AudioResume);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    public void uxAudioFinish(GalleryItemModel model, int progress, boolean aborted){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.AudioFinish);
            event.setValue(model.getId(),"id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.setValue(progress,"duration");
            event.setValue(aborted,"aborted");
            event.record();
        }
    }

    /**
     * The source argument is stored under "camera", while orientation and flash are passed through
     * unchanged under their own names.
     */
    public void uxImageCapture(SocialMediaModel model, String orientation, String source, String flash){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.ImageCapture);
            event.setValue(model.getId(), "id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.setValue(orientation,"orientation");
            event.setValue(source,"camera");
            event.setValue(flash,"flash");
            event.record();
        }
    }

    /**
     * Records the social-media model with the same id, short-name and class fields as the capture
     * event, but with no camera details.
     */
    public void uxSocialMedia(SocialMediaModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.SocialMedia);
            event.setValue(model.getId(), "id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    /**
     * Records the query string together with the chosen item's id, short name and runtime class;
     * uxSearchSummary writes the same item fields without a query.
     */
    public void uxSearchResult(String query, MapSearchItem item){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.SearchResult);
            event.setValue(query,"query");
            event.setValue(item.getId(), "id");
            event.setValue(item.getShortName(),"name");
            event.setValue(item.getClass().toString(),"type");
            event.record();
        }
    }

    public void uxSearchSummary(MapSearchItem item){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.SearchSummary);
            event.setValue(item.getId(), "id");
            event.setValue(item.getShortName(),"name");
            event.setValue(item.getClass().toString(),"type");
            event.record();
        }
    }

    /**
     * The source string is stored under the label "name".
     */
    public void uxAuthorizationRequest(String source){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.AuthorizationRequest);
            event.setValue(source,"name");
            event.record();
        }
    }

    /**
     * The title is read from the notification through NotificationCompat.getContentTitle and
     * turned into a String. The body comes from the model's description, not from the notification
     * itself.
     */
    public void uxPresentNotification(Notification notification, PointOfInterestModel model){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.PresentNotification);
            event.setValue(NotificationCompat.getContentTitle(notification).toString(), "title");
            event.setValue(model.getDescription(),"body");
            event.setValue(model.getId(), "id");
            event.setValue(model.getShortName(),"name");
            event.setValue(model.getClass().toString(),"type");
            event.record();
        }
    }

    public void uxReceivedNotification(String id) {
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.ReceivedNotification);
            event.setValue(id, "id");
            event.record();
        }
    }

    /**
     * The numeric notification id goes through the int overload under "id", whereas
     * uxReceivedNotification stores a String id under the same label.
     */
    public void uxCancelNotification(int notificationId) {
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.CancelNotification);
            event.setValue(notificationId, "id");
            event.record();
        }
    }

    /**
     * Uses the OpenUrl event and stores the link under "url".
     */
    public void uxOpenTicketInfoUrl(String url){
        for(EventFactory factory : factories){
            Event event = factory.createEvent(UserExperienceEvent.OpenUrl);
            event.setValue(url,"url");
            event.record();
        }
    }

    // Factory
    public interface EventFactory {
        /**
         * Has one createEvent per enum type, and Java picks the overload from the argument's
         * static enum type, so an implementation must handle all three families. The logger sets
         * values on the returned Event, calls record once, and keeps no reference to it
         * afterwards.
         */
        public Event createEvent(AppEvent name);
        public Event createEvent(LocatorEvent name);
        public Event createEvent(UserExperienceEvent name);
    }

    /**
     * Each constant's raw value spells its own name exactly, so getRawValue returns the same text
     * as name(); the same holds for LocatorEvent and UserExperienceEvent.
     */
    public enum AppEvent {
        BeginLogging("BeginLogging"),
        BeginConfigLoad("BeginConfigLoad"),
        EndConfigLoad("EndConfigLoad"),
        DidFinishLaunching("DidFinishLaunching"),
        LiveEventsCheckDidBegin("LiveEventsCheckDidBegin"),
        LiveEventsCheckDidComplete("LiveEventsCheckDidComplete"),
        LiveEventsDownloaded("LiveEventsDownloaded"),
        LiveEventsLoad("LiveEventsLoad"),
        AssetDownloaded("AssetDownloaded"),
        WillEnterForeground("WillEnterForeground"),
        DidBecomeActive("DidBecomeActive"),
        WillResignActive("WillResignActive"),
        DidEnterBackground("DidEnterBackground"),
        WillTerminate("WillTerminate"),
        StartTour("StartTour"),
        StopTour("StopTour"),
        PauseTour("PauseTour"),
        ResumeTour("ResumeTour"),
        ExternalSurvey("ExternalSurvey"),
        StartSurvey("StartSurvey"),
        CancelSurvey("CancelSurvey"),
        SubmitSurvey("SubmitSurvey"),
        LaterSurvey("LaterSurvey"),
        RejectSurvey("RejectSurvey"),
        LoadError("LoadError"),
        IntegrityError("IntegrityError"),
        RunTimeError("RunTimeError"),
        LiveEventsDownloadError("LiveEventsDownloadError"),
        AssetDownloadError("AssetDownloadError");

        private final String rawValue;

        public String getRawValue() {
            return rawValue;
        }

        AppEvent(String rawValue) {
            this.rawValue = rawValue;
        }
    }

    public enum LocatorEvent {
        StartMonitoringBeaconGroup("StartMonitoringBeaconGroup"),
        StopMonitoringBeaconGroup("StopMonitoringBeaconGroup"),
        Eddy("Eddy"),
        EddyURL("EddyURL"),
        EddyTLM("EddyTLM"),
        UnknownEddy("UnknownEddy"),
        Active("Active"),
        Current("Current"),
        Inject("Inject"),
        GeoFenceEnter("GeoFenceEnter"),
        GeoFenceExit("GeoFenceExit"),
        GPS("GPS");

        private final String rawValue;

        public String getRawValue() {
            return rawValue;
        }

        LocatorEvent(String rawValue) {
            this.rawValue = rawValue;
        }
    }

    public enum UserExperienceEvent {
        Push("Push"),
        Replace("Replace"),
        Pop("Pop"),
        Select("Select"),
        Deselect("Deselect"),
        Zoom("Zoom"),
        Pan("Pan"),
        SingleTap("SingleTap"),
        DoubleTap("DoubleTap"),
        PresentNotification("PresentNotification"),
        CancelNotification("CancelNotification"),
        ReceivedNotification("ReceivedNotification"),
        Like("Like"),
        UnLike("UnLike"),
        VideoPlay("VideoPlay"),
        VideoPause("VideoPause"),
        VideoResume("VideoResume"),
        VideoFinish("VideoFinish"),
        AudioPlay("AudioPlay"),
        AudioPause("AudioPause"),
        AudioResume("AudioResume"),
        AudioFinish("AudioFinish"),
        SearchResult("SearchResult"),
        SearchSummary("SearchSummary"),
        ImageCapture("ImageCapture"),
        SocialMedia("SocialMedia"),
        AuthorizationRequest("AuthorizationRequest"),
        OpenUrl("OpenUrl");

        private final String rawValue;

        public String getRawValue() {
            return rawValue;
        }

        UserExperienceEvent(String rawValue) {
            this.rawValue = rawValue;
        }
    }

    /**
     * Every setValue takes the value first and the label second. There is no long, byte or float
     * form, so those arguments are widened by Java, and every logging method here calls record
     * once, after all its values are set.
     */
    public interface Event {
        public void setValue(String value, String label);
        public void setValue(int value, String label);
        public void setValue(double value, String label);
        public void setValue(boolean value, String label);
        public void record();
    }

    /**
     * Holds the registered factories in insertion order, and every public logging method reads
     * this list. Duplicates are kept, so a factory added twice receives and records each event
     * twice.
     */
    private final ArrayList<EventFactory> factories = new ArrayList<>();

    /**
     * Appends without any check; a factory added after an event was logged does not see that
     * earlier event.
     */
    public void add(EventFactory factory){
        this.factories.add(factory);
    }


    /**
     * Index 0 to 15 gives the matching uppercase hex digit.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each input byte becomes two characters, so the result is twice the array's length; an empty
     * array gives an empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte into the range 0 to 255; for example
            // (byte)0xF3 is -13 and becomes 243. Without it the shift below would produce a
            // negative index.
            int v = bytes[j] & 0xFF;
            // The high nibble is written first: 243 >>> 4 is 15, giving 'F'. The low nibble, 243 &
            // 0x0F, is 3, giving '3'.
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
