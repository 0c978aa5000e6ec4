/*
 * Holds an app's content and appearance settings as one object filled from JSON. A loader calls
 * setFieldFromJSON once per key, and each case either copies a scalar value or builds child
 * models, passing this object to each child so it can refer back to its owner. Collections start
 * as empty arrays and most page and style fields start as null, so anything the JSON leaves out
 * keeps that default. After loading, callers find items by id through linear scans or read the
 * arrays and settings directly, and they can still change events, assets and the publish id
 * through the few mutators.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModel implements JSONLoadable {

    /**
     * Does no setup; all content arrives later through setFieldFromJSON, so a new instance holds
     * only the field defaults below until a loader has run.
     */
    public AppModel() { }

    /**
     * Start as empty strings rather than null, so callers can compare or display them before or
     * without loading.
     */
    private String id = "";
    private String fullName = "";
    /**
     * Null here means "not given": getShortName then falls back to fullName instead of returning
     * null.
     */
    private String shortName = null;
    private String aboutText = null;
    /**
     * Every collection starts as a zero-length array, so the lookup loops below simply find
     * nothing and return null instead of failing when the JSON has no such key.
     */
    private TourModel[] tours = new TourModel[0];
    private PointOfInterestModel[] pointsOfInterest = new PointOfInterestModel[0];
    private LocationModel[] locations = new LocationModel[0];
    private SocialMediaModel[] socialMedia = new SocialMediaModel[0];
    private String[] globalSocialMediaIDs = new String[0];
    private LocatorModel[] locators = new LocatorModel[0];
    private InstructionModel[] instructions = new InstructionModel[0];
    private BuildingMapModel[] buildingMaps = new BuildingMapModel[0];
    private LocationTypeModel[] locationTypes = new LocationTypeModel[0];
    private AssetModel[] assets = new AssetModel[0];
    private EventModel[] events = new EventModel[0];
    /**
     * Stay null unless the JSON has a helpPage or infoPage object, so callers of their getters
     * must handle null.
     */
    private InstructionModel helpPage = null;
    private InstructionModel infoPage = null;
    /**
     * The only style built up front, with this model as its owner, so getStyle has a value even
     * when the JSON has no "style" key; every other style field below stays null until loaded.
     */
    private StyleModel style = new StyleModel(this);
    private StyleModel footerStyle = null;
    private StyleModel toolbarStyle = null;
    private StyleModel homePageStyle = null;
    private StyleModel listStyle = null;
    private StyleModel listItemStyle = null;
    private StyleModel detailStyle = null;
    private StyleModel buildingMapsStyle = null;
    private StyleModel buildingMapsFooterStyle = null;
    private StyleModel tourInstructionsPageStyle = null;
    private StyleModel tourSelectionPageStyle = null;
    private StyleModel tourSelectionItemStyle = null;
    private StyleModel tourSelectionFooterStyle = null;
    private StyleModel pointsOfInterestPageStyle = null;
    private StyleModel pointsOfInterestItemStyle = null;
    private StyleModel pointsOfInterestSectionHeaderStyle = null;
    private StyleModel pointsOfInterestLocationStyle = null;
    private StyleModel pointsOfInterestFooterStyle = null;
    private StyleModel likesPageStyle = null;
    private StyleModel likesItemStyle = null;
    private StyleModel likesFooterStyle = null;
    private StyleModel pointOfInterestPageStyle = null;
    private StyleModel pointOfInterestFooterStyle = null;
    private StyleModel galleryStyle = null;
    private StyleModel galleryFooterStyle = null;
    private StyleModel instructionsStyle = null;
    private StyleModel eventsPageStyle = null;
    private StyleModel eventsFooterStyle = null;
    private StyleModel eventsItemStyle = null;
    /**
     * Publishing details, kept as strings and empty until loaded; publishId can also be replaced
     * later through setPublishId.
     */
    private String domain = "";
    private String stage = "";
    private String publishHistoryId = "";
    private String publishId = "";
    /**
     * The home buttons are shown by default and hidden only when the JSON sets them to false; the
     * boxed values are unboxed by their boolean getters, and setFieldFromJSON only ever assigns
     * them from getBoolean.
     */
    private Boolean showHomeEventsButton = true;
    private Boolean showHomeLikesButton = true;
    private Boolean showHomeHelpButton = true;
    /**
     * Live events, surveys and the ticket button are all off by default, and the ticket text and
     * URL stay null unless given.
     */
    private boolean allowLiveEvents = false;
    private ShowSurveyOptions showSurveyQuestions = ShowSurveyOptions.none;
    private String externalSurveyUrl = "";
    private SurveyQuestion[] surveyQuestions = new SurveyQuestion[0];
    private String customSurveyRequestMessage = "";
    private String customSurveyCompleteMessage = "";
    private boolean showTicketInfoButton = false;
    private String ticketInfoText = null;
    private String ticketInfoUrl = null;
    
    public String getID() { return id; }
    public String getFullName() { return fullName; }
    /**
     * Falls back to the full name when no short name was loaded, e.g. fullName "City Art Museum"
     * with no shortName gives "City Art Museum", while shortName "CAM" gives "CAM".
     */
    public String getShortName() { return shortName == null ? fullName : shortName; }

    public String getAboutText() { return aboutText; }

    /**
     * Either page is null when its key was absent from the JSON.
     */
    public InstructionModel getHelpPage() { return helpPage; }
    public InstructionModel getInfoPage() { return infoPage; }

    /**
     * Non-null from construction; a "style" key replaces the default with a freshly loaded
     * StyleModel rather than changing the default one.
     */
    public StyleModel getStyle() { return style; }
    /**
     * Each of these per-screen styles is null unless its own key was present, so callers need
     * their own fallback, for example to getStyle.
     */
    public StyleModel getFooterStyle() { return footerStyle; }
    public StyleModel getToolbarStyle() { return toolbarStyle; }
    public StyleModel getHomePageStyle() { return homePageStyle; }
    public StyleModel getListStyle() { return listStyle; }
    public StyleModel getListItemStyle() { return listItemStyle; }
    public StyleModel getDetailStyle() { return detailStyle; }

    public StyleModel getBuildingMapsStyle() { return buildingMapsStyle; }
    public StyleModel getBuildingMapsFooterStyle() { return buildingMapsFooterStyle; }
    public StyleModel getTourInstructionsPageStyle() { return tourInstructionsPageStyle; }
    public StyleModel getTourSelectionPageStyle() { return tourSelectionPageStyle; }
    public StyleModel getTourSelectionItemStyle() { return tourSelectionItemStyle; }
    public StyleModel getTourSelectionFooterStyle() { return tourSelectionFooterStyle; }
    public StyleModel getPointsOfInterestPageStyle() { return pointsOfInterestPageStyle; }
    public StyleModel getPointsOfInterestItemStyle() { return pointsOfInterestItemStyle; }
    public StyleModel getPointsOfInterestSectionHeaderStyle() { return pointsOfInterestSectionHeaderStyle; }
    public StyleModel getPointsOfInterestLocationStyle() { return pointsOfInterestLocationStyle; }
    public StyleModel getPointsOfInterestFooterStyle() { return pointsOfInterestFooterStyle; }
    public StyleModel getLikesPageStyle() { return likesPageStyle; }
    public StyleModel getLikesItemStyle() { return likesItemStyle; }
    public StyleModel getLikesFooterStyle() { return likesFooterStyle; }
    public StyleModel getPointOfInterestPageStyle() { return pointOfInterestPageStyle; }
    public StyleModel getPointOfInterestFooterStyle() { return pointOfInterestFooterStyle; }
    public StyleModel getGalleryStyle() { return galleryStyle; }
    public StyleModel getGalleryFooterStyle() { return galleryFooterStyle; }
    public StyleModel getInstructionsStyle() { return instructionsStyle; }
    public StyleModel getEventsPageStyle() { return eventsPageStyle; }
    public StyleModel getEventsFooterStyle() { return eventsFooterStyle; }
    public StyleModel getEventsItemStyle() { return eventsItemStyle; }

    /**
     * Scans assets in order and returns the first whose id equals the argument, or null when none
     * matches; with duplicate ids, later entries are never found. The other getX(id) lookups below
     * use the same scan.
     */
    public AssetModel getAsset(String id) {
        for (AssetModel a : assets) {
            if (a.getId().equals(id)) return a;
        }
        return null;
    }

    /**
     * Returns the array the model holds, not a copy, so a caller's writes into it change the
     * model; addAsset swaps in a new array, so an array obtained earlier does not show later
     * additions.
     */
    public AssetModel[] getAssets() { return assets; }

    public LocationModel getLocation(String id) {
        for (LocationModel l : locations) {
            if (l.getId().equals(id)) return l;
        }
        return null;
    }

    /**
     * Returns the first location whose locator id list contains locatorId, e.g. locations A with
     * ["L1"] and B with ["L1","L2"] give A for "L1" and B for "L2"; null when no location lists
     * it.
     */
    public LocationModel getLocationForLocator(String locatorId) {
        for (LocationModel l : locations) {
            if (Arrays.asList(l.getLocatorIDs()).contains(locatorId)) {
                return l;
            }
        }
        return null;
    }

    public LocationModel[] getLocations() { return locations; }

    public LocationTypeModel getLocationType(String id) {
        for (LocationTypeModel t : locationTypes) {
            if (t.getId().equals(id)) return t;
        }
        return null;
    }

    public LocationTypeModel[] getLocationTypes() { return locationTypes; }

    public PointOfInterestModel getPointOfInterest(String id) {
        for (PointOfInterestModel p : pointsOfInterest) {
            if (p.getId().equals(id)) return p;
        }
        return null;
    }

    public PointOfInterestModel[] getPointsOfInterest() { return pointsOfInterest; }

    public TourModel getTour(String id) {
        for (TourModel t : tours) {
            if (t.getId().equals(id)) return t;
        }
        return null;
    }

    public TourModel[] getTours() { return tours; }

    public SocialMediaModel getSocialMedia(String id) {
        for (SocialMediaModel s : socialMedia) {
            if (s.getId().equals(id)) return s;
        }
        return null;
    }

    public SocialMediaModel[] getSocialMedia() { return socialMedia; }

    public LocatorModel getLocator(String id) {
        for (LocatorModel l : locators) {
            if (l.getId().equals(id)) return l;
        }
        return null;
    }

    public LocatorModel[] getLocators() { return locators; }

    public BuildingMapModel getBuildingMap(String id) {
        for (BuildingMapModel b : buildingMaps) {
            if (b.getId().equals(id)) return b;
        }
        return null;
    }

    public BuildingMapModel[] getBuildingMaps() { return buildingMaps; }

    public EventModel getEvent(String id) {
        for (EventModel e : events) {
            if (e.getId().equals(id)) return e;
        }
        return null;
    }

    public EventModel[] getEvents() { return events; }

    /**
     * Like the other array getters, these return the held arrays themselves.
     */
    public String[] getGlobalSocialMediaIDs() { return globalSocialMediaIDs; }
    public InstructionModel[] getInstructions() { return instructions; }
    
    public String getDomain() { return domain; }
    public String getStage() { return stage; }
    public String getPublishHistoryId() { return publishHistoryId; }

    public String getPublishId() { return publishId; }
    /**
     * Overwrites whatever publishId the JSON supplied.
     */
    public void setPublishId(String id) { publishId = id; }
    
    public boolean getAllowLiveEvents() { return allowLiveEvents; }
    
    public boolean getShowHomeEventsButton() { return showHomeEventsButton; }
    public boolean getShowHomeLikesButton() { return showHomeLikesButton; }
    public boolean getShowHomeHelpButton() { return showHomeHelpButton; }

    /**
     * Replaces the whole events array with the caller's array, which the model then holds and
     * returns from getEvents.
     */
    public void setEvents(EventModel[] e) { events = e; }
    /**
     * Appends by building a new array one slot longer, e.g. 3 assets become a 4-slot copy with
     * newAsset at index 3, then swapping it in; it does not check for an existing asset with the
     * same id, so getAsset would still return the earlier one.
     */
    public void addAsset(AssetModel newAsset) {
        AssetModel[] newAssets = Arrays.copyOf(assets, assets.length + 1);
        AssetModel[] newElement = { newAsset };
        System.arraycopy(newElement, 0, newAssets, assets.length, 1);
        assets = newAssets;
    }

    /**
     * options for how to show the survey questions
     */
    public enum ShowSurveyOptions { none, norvelor, external }

    /**
     * Defaults to none until the JSON gives a value; see the "showSurveyQuestions" case for how
     * strings map to options.
     */
    public ShowSurveyOptions getShowSurveyQuestions() { return showSurveyQuestions; }

    public String getExternalSurveyUrl() { return externalSurveyUrl; }

    public SurveyQuestion[] getSurveyQuestions() { return surveyQuestions; }

    public String getCustomSurveyRequestMessage() { return customSurveyRequestMessage; }
    public String getCustomSurveyCompleteMessage() { return customSurveyCompleteMessage; }

    public boolean getShowTicketInfoButton() { return showTicketInfoButton; }
    
    public String getTicketInfoText() { return ticketInfoText; }
    public String getTicketInfoUrl() { return ticketInfoUrl; }

	/**
	 * Called by the loader once per JSON key; name selects the field and data[name] holds its
	 * value. Keys not present keep their defaults, a key appearing again overwrites the earlier
	 * result, and JSONExceptions thrown by the org.json getters propagate to the loader.
	 */
	@Override public void setFieldFromJSON(String name, JSONObject data, JSONDataLoader loader) throws JSONException {
        switch (name) {
            case "id": id = data.getString(name); break;
            case "fullName": fullName = data.getString(name); break;
            case "shortName": shortName = data.getString(name); break;
            case "aboutText": aboutText = data.getString(name); break;
            // Each array case sizes a new model array to the JSON array, loads element i into a
            // new child owned by this model, and only then assigns the field, so a loaded key
            // replaces the old contents rather than appending to them.
            case "tours":
                JSONArray tours = data.getJSONArray(name);
                TourModel[] tourModels = new TourModel[tours.length()];
                // Uses the loader's array-and-index form, so building element i from the JSON
                // array is left entirely to the loader.
                for (int i=0; i!=tours.length(); i++) tourModels[i] = loader.loadFromJSON(new TourModel(this), tours, i);
                this.tours = tourModels;
                break;
            case "pointsOfInterest":
                JSONArray pointsOfInterest = data.getJSONArray(name);
                PointOfInterestModel[] pointOfInterestModels = new PointOfInterestModel[pointsOfInterest.length()];
                for (int i=0; i!=pointsOfInterest.length(); i++) pointOfInterestModels[i] = loader.loadFromJSON(new PointOfInterestModel(this), pointsOfInterest, i);
                this.pointsOfInterest = pointOfInterestModels;
                break;
            case "locations":
                JSONArray locations = data.getJSONArray(name);
                LocationModel[] locationModels = new LocationModel[locations.length()];
                for (int i=0; i!=locations.length(); i++) locationModels[i] = loader.loadFromJSON(new LocationModel(this), locations, i);
                this.locations = locationModels;
                break;
            case "socialMedia":
                JSONArray socialMedia = data.getJSONArray(name);
                SocialMediaModel[] socialMediaModels = new SocialMediaModel[socialMedia.length()];
                for (int i=0; i!=socialMedia.length(); i++) socialMediaModels[i] = loader.loadFromJSON(new SocialMediaModel(this), socialMedia, i);
                this.socialMedia = socialMediaModels;
                break;
            case "locators":
                JSONArray locators = data.getJSONArray(name);
                LocatorModel[] locatorModels = new LocatorModel[locators.length()];
                for (int i=0; i!=locators.length(); i++) locatorModels[i] = loader.loadFromJSON(new LocatorModel(this), locators, i);
                this.locators = locatorModels;
                break;
            case "instructions":
                JSONArray instructions = data.getJSONArray(name);
                InstructionModel[] instructionModels = new InstructionModel[instructions.length()];
                for (int i=0; i!=instructions.length(); i++) instructionModels[i] = loader.loadFromJSON(new InstructionModel(this), instructions, i);
                this.instructions = instructionModels;
                break;
            case "buildingMaps":
                JSONArray buildingMaps = data.getJSONArray(name);
                BuildingMapModel[] buildingMapModels = new BuildingMapModel[buildingMaps.length()];
                for (int i=0; i!=buildingMaps.length(); i++) buildingMapModels[i] = loader.loadFromJSON(new BuildingMapModel(this), buildingMaps, i);
                this.buildingMaps = buildingMapModels;
                break;
            case "locationTypes":
                JSONArray locationTypes = data.getJSONArray(name);
                LocationTypeModel[] locationTypeModels = new LocationTypeModel[locationTypes.length()];
                for (int i=0; i!=locationTypes.length(); i++) locationTypeModels[i] = loader.loadFromJSON(new LocationTypeModel(this), locationTypes, i);
                this.locationTypes = locationTypeModels;
                break;
            case "assets":
                JSONArray assets = data.getJSONArray(name);
                AssetModel[] assetModels = new AssetModel[assets.length()];
                for (int i=0; i!=assets.length(); i++) assetModels[i] = loader.loadFromJSON(new AssetModel(this), assets, i);
                this.assets = assetModels;
                break;
            case "events":
                JSONArray events = data.getJSONArray(name);
                EventModel[] eventModels = new EventModel[events.length()];
                for (int i=0; i!=events.length(); i++) eventModels[i] = loader.loadFromJSON(new EventModel(this), events, i);
                this.events = eventModels;
                break;
            case "globalSocialMediaIDs":
                // Plain string ids are converted by the loader rather than built as child models.
                globalSocialMediaIDs = loader.loadStringsFrom(data.getJSONArray(name));
                break;
            // Single objects are loaded through the object form of loadFromJSON into a new child
            // owned by this model.
            case "helpPage": helpPage = loader.loadFromJSON(new InstructionModel(this), data.getJSONObject(name)); break;
            case "infoPage": infoPage = loader.loadFromJSON(new InstructionModel(this), data.getJSONObject(name)); break;
            // Replaces the default StyleModel made at construction with the loaded one.
            case "style": style = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "footerStyle": footerStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "toolbarStyle": toolbarStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "homePageStyle": homePageStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "listStyle": listStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "listItemStyle": listItemStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "detailStyle": detailStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "buildingMapsStyle": buildingMapsStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "buildingMapsFooterStyle": buildingMapsFooterStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "tourInstructionsPageStyle": tourInstructionsPageStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "tourSelectionPageStyle": tourSelectionPageStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "tourSelectionItemStyle": tourSelectionItemStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "tourSelectionFooterStyle": tourSelectionFooterStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "pointsOfInterestPageStyle": pointsOfInterestPageStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "pointsOfInterestItemStyle": pointsOfInterestItemStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "pointsOfInterestSectionHeaderStyle": pointsOfInterestSectionHeaderStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "pointsOfInterestLocationStyle": pointsOfInterestLocationStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "pointsOfInterestFooterStyle": pointsOfInterestFooterStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "likesPageStyle": likesPageStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "likesItemStyle": likesItemStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "likesFooterStyle": likesFooterStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "pointOfInterestPageStyle": pointOfInterestPageStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "pointOfInterestFooterStyle": pointOfInterestFooterStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "galleryStyle": galleryStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "galleryFooterStyle": galleryFooterStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "instructionsStyle": instructionsStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "eventsPageStyle": eventsPageStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "eventsFooterStyle": eventsFooterStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            case "eventsItemStyle": eventsItemStyle = loader.loadFromJSON(new StyleModel(this), data.getJSONObject(name)); break;
            // Scalar keys are read with the getter for their JSON type and stored directly.
            case "domain": domain = data.getString(name); break;
            case "stage": stage = data.getString(name); break;
            case "publishHistoryId": publishHistoryId = data.getString(name); break;
            case "publishId": publishId = data.getString(name); break;
            // The three home button flags are autoboxed into their Boolean fields here.
            case "allowLiveEvents": allowLiveEvents = data.getBoolean(name); break;
            case "showHomeEventsButton": showHomeEventsButton = data.getBoolean(name); break;
            case "showHomeLikesButton": showHomeLikesButton = data.getBoolean(name); break;
            case "showHomeHelpButton": showHomeHelpButton = data.getBoolean(name); break;
            case "showSurveyQuestions":
                // Lower-cases the value first, so "External" or "EXTERNAL" both select external.
                switch (data.getString(name).toLowerCase()) {
                    case "none": showSurveyQuestions = ShowSurveyOptions.none; break;
                    case "norvelor": showSurveyQuestions = ShowSurveyOptions.norvelor; break;
                    case "external": showSurveyQuestions = ShowSurveyOptions.external; break;
                    // An unrecognized value is reported to the loader, and this branch does not
                    // assign the field, so the earlier option stays in effect.
                    default: loader.cantConvertValue(name, data); break;
                }
                break;
            case "externalSurveyUrl": externalSurveyUrl = data.getString(name); break;
            case "surveyQuestions":
                // Unlike the other array cases, elements are read with optJSONObject, which yields
                // null for an index that does not hold an object.
                JSONArray sQuestions = data.getJSONArray(name);
                SurveyQuestion[] questions = new SurveyQuestion[sQuestions.length()];
                for (int i=0; i<=sQuestions.length(); i++) {
                    JSONObject sQuestion = sQuestions.optJSONObject(i);
                    // A slot whose JSON element is not an object stays null in the resulting
                    // array, so readers of getSurveyQuestions may meet null entries.
                    if (sQuestion != null) questions[i] = loader.loadFromJSON(new SurveyQuestion(this), sQuestion);
                }
                this.surveyQuestions = questions;
                break;
            case "customSurveyRequestMessage": customSurveyRequestMessage = data.getString(name); break;
            case "customSurveyCompleteMessage": customSurveyCompleteMessage = data.getString(name); break;
            case "showTicketInfoButton": showTicketInfoButton = data.getBoolean(name); break;
            case "ticketInfoText": ticketInfoText = data.getString(name); break;
            case "ticketInfoUrl": ticketInfoUrl = data.getString(name); break;
            // Any key not listed above is reported to the loader, which decides whether that is an
            // error.
            default: loader.keyNotFound(name);
        }
    }
    
}
