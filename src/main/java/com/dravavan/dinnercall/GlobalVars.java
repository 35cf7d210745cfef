/*
 * Holds process-wide state as the single Application object. That state is the backend addresses
 * read from string resources in onCreate, the access token, and the in-memory data of the family
 * dinner wizard and the meal, cart and order screens. Screens reach it by casting
 * getApplication(), store a value through a setter and read it back on a later screen, so every
 * field lasts only as long as the process. The one exception is the access token, which falls back
 * to the saved preference. Several list getters create an empty list on first read so callers can
 * add to it without a null check, while the other getters return null until something is set.
 */
package com.dravavan.dinnercall;

import android.app.Application;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.dravavan.dinnercall.model.Company;
import com.dravavan.dinnercall.model.Dinner;
import com.dravavan.dinnercall.model.FormattedOrder;
import com.dravavan.dinnercall.model.Order;
import com.dravavan.dinnercall.model.PayResponse;
import com.dravavan.dinnercall.model.Product;
import com.dravavan.dinnercall.model.Question;
import com.dravavan.dinnercall.model.ReadyToCook;
import com.dravavan.dinnercall.model.ReadyToEat;
import com.dravavan.dinnercall.model.StatsModel;
import com.dravavan.dinnercall.model.Store;
import com.dravavan.dinnercall.model.UserCard;

import java.util.ArrayList;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.CountlyConfig;

/**
 * The application: the backend's addresses (string resources base_url, token_url and host) and the
 * state that the screens share while the app runs.
 */
public class GlobalVars extends Application {

    /**
     * Both titles carry HTML bold tags, so they show bold only where the text is rendered as HTML.
     */
    public static final String DC_TITLE = "<b>Dinner</b>Call";
    public static final String BFD_TITLE = "<b>Family</b> Dinner";

    /**
     * Static, so there is one flag for the whole process, not one per activity. It starts false
     * and is true only between an activityResumed call and the next activityPaused call.
     */
    private static boolean activityVisible;

    /**
     * Assigned in onCreate from string resources. They are public as well as behind getBaseURL, so
     * callers may read the fields directly. Within this class only onCreate writes them.
     */
    public String baseURL;
    public String tokenURL;
    public String host;

    /**
     * Cache of the token: null means not read yet, which makes getAccessToken load it from the
     * saved preference.
     */
    private String accessToken;
    private boolean validCertificate;
    private String migrationUrl = "";
    private Bitmap profilePicture;
    private String userPhotoPath;

    // family dinner wizard
    private int fragmentNumber = 1;
    /**
     * A boxed Long that stays null until setStartTime is called, so readers must check for null
     * before unboxing. currentTime, by contrast, defaults to 0.
     */
    private Long startTime;
    /**
     * Starts at 15 and keeps that value until setTimerDuration replaces it.
     */
    private int timerDuration = 15;
    private int participantsNumber;
    private long currentTime;
    private double latitude;
    private double longitude;
    private String question;
    private String questionId;
    /**
     * Created eagerly. getQuestions still checks for null because setQuestions accepts null.
     */
    private ArrayList<Question> questions = new ArrayList<Question>();
    private int questionIndex;
    /**
     * Null until first read. getAlbum then fills it with three empty byte arrays, so indexes 0 to
     * 2 exist from then on unless setAlbum swaps in another list.
     */
    private ArrayList<byte[]> album;
    private String picturePath;
    private String dinnerNumber;
    private boolean canCreateDinner;
    private boolean imageFromCamera;
    private boolean shareToFacebook;
    private boolean shareToTwitter;
    private String tempUri;
    private ArrayList<Dinner> dinners;
    private StatsModel statsModel;

    // meals, cart and orders
    private ArrayList<Company> favoriteStores;
    /**
     * Unlike the lazily created lists below, these getters return null until their setter is
     * called.
     */
    private ArrayList<Company> companies;
    private ArrayList<Store> stores;
    private ArrayList<ReadyToEat> readyToEats;
    private ArrayList<ReadyToCook> readyToCooks;
    private ReadyToEat readyToEat;
    private ReadyToCook readyToCook;
    private String mealId;
    private String orderId;
    /**
     * The cart and the orders are created eagerly, and their getters rebuild them if a setter
     * stored null, so reads never see null.
     */
    private ArrayList<Product> products = new ArrayList<Product>();
    private ArrayList<Order> orders = new ArrayList<Order>();
    private FormattedOrder displayedOrder;
    private ArrayList<FormattedOrder> newOrders;
    private ArrayList<FormattedOrder> pickedOrders;
    private boolean addPickUpToCalendar;
    /**
     * A string flag rather than a boolean, starting as "no".
     */
    private String addStoreToFavorite = "no";
    /**
     * Starts as an empty string rather than null, so equals comparisons on it need no null check.
     */
    private String failedOrderId = "";
    /**
     * Stays false until a setter records that the cards were loaded. paymentCards alone cannot
     * tell an unloaded list from an empty one.
     */
    private boolean creditCardsFetched;
    private ArrayList<UserCard> paymentCards = new ArrayList<UserCard>();
    private PayResponse payResponse;
    private String currentOrderId;
    private ArrayList<String> preferredStores;

    @Override
    public void onCreate() {
        // Application.onCreate runs before any activity, service or receiver is created, so the
        // URLs below are in place before any screen builds a request.
        super.onCreate();
        baseURL = getString(R.string.base_url);
        tokenURL = getString(R.string.token_url);
        host = getString(R.string.host);
        // Analytics start here once per process, using the app key and server URL from string
        // resources.
        Countly.sharedInstance().init(new CountlyConfig(this, getString(R.string.countly_app_key),
                getString(R.string.countly_url)));
    }

    /**
     * Activities call these from their resume and pause callbacks, and the flag reflects nothing
     * beyond those calls.
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public String getBaseURL() {
        return baseURL;
    }

    /**
     * @return the OAuth access token; after a restart of the process, the one saved at log in
     */
    public String getAccessToken() {
        // The field is filled once from the default shared preferences under "access_token". A
        // missing preference gives an empty string, not null, so the lookup runs again only after
        // setAccessToken(null).
        if (accessToken == null) {
            accessToken = PreferenceManager.getDefaultSharedPreferences(this).getString("access_token", "");
        }
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        // Only the in-memory copy changes; the saved preference is left alone. After a process
        // restart, getAccessToken therefore returns whatever was saved there.
        this.accessToken = accessToken;
    }

    public boolean isValidCertificate() {
        return validCertificate;
    }

    public String getMigrationUrl() {
        return migrationUrl;
    }

    public Bitmap getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(Bitmap profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getUserPhotoPath() {
        return userPhotoPath;
    }

    public void setUserPhotoPath(String userPhotoPath) {
        this.userPhotoPath = userPhotoPath;
    }

    public int getFragmentNumber() {
        return fragmentNumber;
    }

    public void setFragmentNumber(int fragmentNumber) {
        this.fragmentNumber = fragmentNumber;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public int getTimerDuration() {
        return timerDuration;
    }

    public void setTimerDuration(int timerDuration) {
        this.timerDuration = timerDuration;
    }

    public int getParticipantsNumber() {
        return participantsNumber;
    }

    public void setParticipantsNumber(int participantsNumber) {
        this.participantsNumber = participantsNumber;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    /**
     * @return the conversation questions; never null
     */
    public ArrayList<Question> getQuestions() {
        // Guards against setQuestions(null), so callers can iterate or add to the result without
        // checking it.
        if (questions == null) {
            questions = new ArrayList<Question>();
        }
        return questions;
    }

    public void setQuestions(ArrayList<Question> questions) {
        this.questions = questions;
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    public void setQuestionIndex(int questionIndex) {
        this.questionIndex = questionIndex;
    }

    /**
     * @return the three picture slots of the dinner being tracked, empty ones as empty arrays
     */
    public ArrayList<byte[]> getAlbum() {
        if (album == null) {
            album = new ArrayList<byte[]>();
            // Exactly three slots, each a zero-length array standing for a missing picture, so
            // callers test an entry's length rather than null.
            for (int i = 0; i < 3; i++) {
                album.add(new byte[0]);
            }
        }
        return album;
    }

    public void setAlbum(ArrayList<byte[]> album) {
        // The given list replaces the slots as it is; its size is not checked against three.
        this.album = album;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    public String getDinnerNumber() {
        return dinnerNumber;
    }

    public void setDinnerNumber(String dinnerNumber) {
        this.dinnerNumber = dinnerNumber;
    }

    public boolean isCanCreateDinner() {
        return canCreateDinner;
    }

    public void setCanCreateDinner(boolean canCreateDinner) {
        this.canCreateDinner = canCreateDinner;
    }

    public boolean isImageFromCamera() {
        return imageFromCamera;
    }

    public void setImageFromCamera(boolean imageFromCamera) {
        this.imageFromCamera = imageFromCamera;
    }

    public boolean isShareToFacebook() {
        return shareToFacebook;
    }

    public void setShareToFacebook(boolean shareToFacebook) {
        this.shareToFacebook = shareToFacebook;
    }

    public boolean isShareToTwitter() {
        return shareToTwitter;
    }

    public void setShareToTwitter(boolean shareToTwitter) {
        this.shareToTwitter = shareToTwitter;
    }

    public String getTempUri() {
        return tempUri;
    }

    public void setTempUri(String tempUri) {
        this.tempUri = tempUri;
    }

    public ArrayList<Dinner> getDinners() {
        return dinners;
    }

    public void setDinners(ArrayList<Dinner> dinners) {
        this.dinners = dinners;
    }

    public StatsModel getStatsModel() {
        return statsModel;
    }

    public void setStatsModel(StatsModel statsModel) {
        this.statsModel = statsModel;
    }

    public ArrayList<Company> getFavoriteStores() {
        return favoriteStores;
    }

    public void setFavoriteStores(ArrayList<Company> favoriteStores) {
        this.favoriteStores = favoriteStores;
    }

    public ArrayList<Company> getCompanies() {
        return companies;
    }

    public void setCompanies(ArrayList<Company> companies) {
        this.companies = companies;
    }

    public ArrayList<Store> getStores() {
        return stores;
    }

    public void setStores(ArrayList<Store> stores) {
        this.stores = stores;
    }

    /**
     * @return the ready-to-eat meals found; empty when none were loaded
     */
    public ArrayList<ReadyToEat> getReadyToEats() {
        // Created on first read, so a screen that shows results before any load sees an empty
        // list. The new list is kept, so items added to it are seen by later reads.
        if (readyToEats == null) {
            readyToEats = new ArrayList<ReadyToEat>();
        }
        return readyToEats;
    }

    public void setReadyToEats(ArrayList<ReadyToEat> readyToEats) {
        this.readyToEats = readyToEats;
    }

    /**
     * @return the ready-to-cook meals found; empty when none were loaded
     */
    public ArrayList<ReadyToCook> getReadyToCooks() {
        // Same lazy creation as the ready-to-eat list. The list made here also stays until
        // setReadyToCooks replaces it.
        if (readyToCooks == null) {
            readyToCooks = new ArrayList<ReadyToCook>();
        }
        return readyToCooks;
    }

    public void setReadyToCooks(ArrayList<ReadyToCook> readyToCooks) {
        this.readyToCooks = readyToCooks;
    }

    public ReadyToEat getReadyToEat() {
        return readyToEat;
    }

    public void setReadyToEat(ReadyToEat readyToEat) {
        this.readyToEat = readyToEat;
    }

    public ReadyToCook getReadyToCook() {
        return readyToCook;
    }

    public void setReadyToCook(ReadyToCook readyToCook) {
        this.readyToCook = readyToCook;
    }

    public String getMealId() {
        return mealId;
    }

    public void setMealId(String mealId) {
        this.mealId = mealId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * @return the cart; never null
     */
    public ArrayList<Product> getProducts() {
        // Rebuilt only when a setter stored null; otherwise the same cart object is returned every
        // time, so changes made through the returned list persist.
        if (products == null) {
            products = new ArrayList<Product>();
        }
        return products;
    }

    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public ArrayList<Order> getOrders() {
        // Same null guard as the cart, so order screens can add to the result directly.
        if (orders == null) {
            orders = new ArrayList<Order>();
        }
        return orders;
    }

    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
    }

    public FormattedOrder getDisplayedOrder() {
        return displayedOrder;
    }

    public void setDisplayedOrder(FormattedOrder displayedOrder) {
        this.displayedOrder = displayedOrder;
    }

    /**
     * @return the new orders loaded; empty when none were loaded
     */
    public ArrayList<FormattedOrder> getNewOrders() {
        // Both order lists use the same lazy creation. An empty result means nothing has been
        // loaded, or the loaded list was empty.
        if (newOrders == null) {
            newOrders = new ArrayList<FormattedOrder>();
        }
        return newOrders;
    }

    public void setNewOrders(ArrayList<FormattedOrder> newOrders) {
        this.newOrders = newOrders;
    }

    /**
     * @return the picked orders loaded; empty when none were loaded
     */
    public ArrayList<FormattedOrder> getPickedOrders() {
        if (pickedOrders == null) {
            pickedOrders = new ArrayList<FormattedOrder>();
        }
        return pickedOrders;
    }

    public void setPickedOrders(ArrayList<FormattedOrder> pickedOrders) {
        this.pickedOrders = pickedOrders;
    }

    public boolean isAddPickUpToCalendar() {
        return addPickUpToCalendar;
    }

    public void setAddPickUpToCalendar(boolean addPickUpToCalendar) {
        this.addPickUpToCalendar = addPickUpToCalendar;
    }

    public String getAddStoreToFavorite() {
        return addStoreToFavorite;
    }

    public void setAddStoreToFavorite(String addStoreToFavorite) {
        this.addStoreToFavorite = addStoreToFavorite;
    }

    public String getFailedOrderId() {
        return failedOrderId;
    }

    public void setFailedOrderId(String failedOrderId) {
        this.failedOrderId = failedOrderId;
    }

    public boolean isCreditCardsFetched() {
        return creditCardsFetched;
    }

    public void setCreditCardsFetched(boolean creditCardsFetched) {
        this.creditCardsFetched = creditCardsFetched;
    }

    public ArrayList<UserCard> getPaymentCards() {
        // Whether this list is empty says nothing about whether cards were fetched;
        // creditCardsFetched carries that.
        if (paymentCards == null) {
            paymentCards = new ArrayList<UserCard>();
        }
        return paymentCards;
    }

    public void setPaymentCards(ArrayList<UserCard> paymentCards) {
        this.paymentCards = paymentCards;
    }

    public PayResponse getPayResponse() {
        return payResponse;
    }

    public void setPayResponse(PayResponse payResponse) {
        this.payResponse = payResponse;
    }

    public void setCurrentOrderId(String currentOrderId) {
        this.currentOrderId = currentOrderId;
    }

    public void setPreferredStores(ArrayList<String> preferredStores) {
        this.preferredStores = preferredStores;
    }
}
