/*
 * Stand-in for DinnerCall's REST backend (see BackendServer): the accounts part, with the users,
 * their tokens, balances, cards and histories, held in memory, and signing up and in.
 */
package com.dravavan.dinnercall.backend;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The users of the backend and the requests about them.
 */
public class Accounts {

    /** A user; the non-transient fields are the profile the app reads (its model.User). */
    public static class Account {
        String id;
        String email;
        String first_name = "";
        String last_name = "";
        String phone = "";
        String picture = "";
        String share_link = "";
        String zip_code;
        int radius = 10;
        double balance;
        double reward;
        int reload_limit = 10;
        int reload_amount = 25;
        boolean grown_up_questions;
        boolean automatic_reload;
        String reminder_time = "0";

        transient String password;
        transient String facebookId;
        transient String twitterId;
        transient String twitterScreenName;
        transient String twitterToken;
        transient String twitterSecret;
        transient String pushToken;
        transient String resetCode;
        transient String referrer;
        transient final List<Card> cards = new ArrayList<Card>();
        transient final List<History> histories = new ArrayList<History>();
        /** The messages sent from the help screen: name, email, section and message. */
        transient final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();

        public String getId() {
            return id;
        }

        public double getBalance() {
            return balance;
        }

        public double getReward() {
            return reward;
        }

        public List<Card> getCards() {
            return cards;
        }

        public List<History> getHistories() {
            return histories;
        }

        public String getPassword() {
            return password;
        }

        public String getFacebookId() {
            return facebookId;
        }

        /** Links a Facebook user to the account, as a Facebook sign up or link does. */
        public void setFacebookId(String facebookId) {
            this.facebookId = facebookId;
        }

        public String getTwitterId() {
            return twitterId;
        }

        public String getPushToken() {
            return pushToken;
        }

        /** @return the code a password reset mails to the user, or null when none is pending */
        public String getResetCode() {
            return resetCode;
        }

        public List<Map<String, String>> getFeedback() {
            return feedback;
        }
    }

    /** A saved payment card, as the app's model.UserCard reads it. */
    public static class Card {
        String id;
        String brand;
        String number;
        boolean is_default;

        public Card(String brand, String number) {
            this.id = "card_" + UUID.randomUUID().toString().substring(0, 8);
            this.brand = brand;
            this.number = number;
        }

        public String getId() {
            return id;
        }
    }

    /** A line of the account history, as the app's model.History reads it. */
    public static class History {
        String name;
        String date;
        String type;
        String description;
        double price;

        public History(String name, String type, String description, double price) {
            this.name = name;
            this.type = type;
            this.description = description;
            this.price = price;
            this.date = formatDate(new Date());
        }
    }

    static final Gson GSON = new Gson();
    private static final int TOKEN_LIFETIME = 3600;
    private static final String PASSWORD_GRANT = "http://platform.local/grants/fosuser_password";
    private static final String FACEBOOK_GRANT = "http://platform.local/grants/fosuser_facebook";
    private static final String EMAIL_USED = "This email address is already used by another account.";
    /** The DinnerBucks a referrer earns for a sign up through the link, by reward rule. */
    private static final Map<String, Double> REFERRAL_REWARDS = Collections.singletonMap("1", 5.0);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accountsByEmail = new LinkedHashMap<String, Account>();
    private final Map<String, Account> accountsByToken = new HashMap<String, Account>();
    private final Map<String, Account> accountsByRefreshToken = new HashMap<String, Account>();
    private final Map<String, String> clientSecrets = new HashMap<String, String>();
    private final Set<String> servedZipCodes = new HashSet<String>(Arrays.asList("10001", "10002", "10003"));

    Accounts(BackendServer server) {
        server.route("GET", "payments_methods", request -> {
            Account account = authorize(request);
            if (account == null) {
                return unauthorized();
            }
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("balance", account.balance);
            reply.put("reward", account.reward);
            reply.put("cards", account.cards);
            return BackendServer.Reply.json(200, GSON.toJson(reply));
        });
        routeSignIn(server);
    }

    /**
     * Routes signing up and in: the client keys, the OAuth token URL, the registrations and the
     * password reset; then what a signed in user's app sends: settings, favourite stores, the
     * Facebook and Twitter links, the push token and the referral.
     */
    private void routeSignIn(BackendServer server) {
        server.route("GET", "api_client_keys", this::clientKeys);
        server.route("POST", "api_client_keys", this::clientKeys);
        server.route("POST", "token", this::token);
        server.route("GET", "check_zip_code", request ->
                reply(200, "found", servedZipCodes.contains(request.params.get("zip"))));
        server.route("POST", "register", this::register);
        server.route("GET", "facebook_register", this::facebookRegister);
        server.route("GET", "request_reset_password", this::requestResetPassword);
        server.route("POST", "reset_password", this::resetPassword);
        server.route("GET", "user_settings", request -> {
            Account account = authorize(request);
            return account == null ? unauthorized() : messageAuth(200, account);
        });
        server.route("POST", "user_facebook_id", this::linkFacebook);
        server.route("POST", "user_twitter_id", request -> {
            Account account = authorize(request);
            if (account == null) {
                return unauthorized();
            }
            account.twitterId = request.params.get("id");
            account.twitterScreenName = request.params.get("screen_name");
            account.twitterToken = request.params.get("token");
            account.twitterSecret = request.params.get("secret");
            return reply(200, "success", true);
        });
        server.route("POST", "android_token", request -> {
            Account account = authorize(request);
            if (account == null) {
                return unauthorized();
            }
            account.pushToken = request.params.get("token");
            return reply(200, "success", true);
        });
        server.route("POST", "new_referral", this::newReferral);
    }

    /** GET or POST api_client_keys: the keys of the client of a type ("password", "facebook") and name. */
    private synchronized BackendServer.Reply clientKeys(BackendServer.Request request) {
        String type = request.params.get("type");
        String name = request.params.get("name");
        if (!("password".equals(type) || "facebook".equals(type)) || isEmpty(name)) {
            return reply(400, "message", "Unknown client");
        }
        String publicId = type + "_" + name;
        if (!clientSecrets.containsKey(publicId)) {
            clientSecrets.put(publicId, UUID.randomUUID().toString());
        }
        Map<String, Object> keys = new LinkedHashMap<String, Object>();
        keys.put("public_id", publicId);
        keys.put("secret_id", clientSecrets.get(publicId));
        return BackendServer.Reply.json(200, GSON.toJson(keys));
    }

    /** POST to the OAuth token URL: the password, Facebook and refresh grants of a known client. */
    private synchronized BackendServer.Reply token(BackendServer.Request request) {
        Map<String, String> params = request.params;
        String secret = clientSecrets.get(params.get("client_id"));
        if (secret == null || !secret.equals(params.get("client_secret"))) {
            return oauthError("invalid_client", "The client credentials are invalid");
        }
        String grant = params.get("grant_type");
        Account account;
        if (PASSWORD_GRANT.equals(grant)) {
            account = find(params.get("login"));
            if (account == null || account.password == null || !account.password.equals(params.get("password"))) {
                return oauthError("invalid_grant", "Invalid username and password combination");
            }
        } else if (FACEBOOK_GRANT.equals(grant)) {
            account = find(params.get("email"));
            if (account == null || account.facebookId == null || !account.facebookId.equals(params.get("fb_id"))
                    || isEmpty(params.get("token"))) {
                return oauthError("invalid_grant", "This Facebook account is not linked to a DinnerCall account");
            }
        } else if ("refresh_token".equals(grant)) {
            account = redeemRefreshToken(params.get("refresh_token"));
            if (account == null) {
                return oauthError("invalid_grant", "Invalid refresh token");
            }
        } else {
            return oauthError("unsupported_grant_type", "Unknown grant type");
        }
        return BackendServer.Reply.json(200, GSON.toJson(issueToken(account)));
    }

    /** POST register: an account with a password and a served home zip code. Refusals come as 200 too. */
    private synchronized BackendServer.Reply register(BackendServer.Request request) {
        String email = request.params.get("email");
        String password = request.params.get("pass");
        if (isEmpty(email) || isEmpty(password)) {
            return messageAuth(400, "An email address and a password are required.");
        }
        if (!servedZipCodes.contains(request.params.get("home_zip_code"))) {
            return messageAuth(400, "We do not serve this zip code yet.");
        }
        Account account = create(email, password, request.params.get("home_zip_code"));
        return account == null ? messageAuth(400, EMAIL_USED) : messageAuth(200, account);
    }

    /**
     * GET facebook_register: an account for a Facebook user, without a password or zip code ("0").
     * The same Facebook user registering again gets the account back.
     */
    private synchronized BackendServer.Reply facebookRegister(BackendServer.Request request) {
        String email = request.params.get("email");
        String facebookId = request.params.get("fb_id");
        if (isEmpty(email) || isEmpty(facebookId) || isEmpty(request.params.get("token"))) {
            return messageAuth(400, "The Facebook account could not be read.");
        }
        Account account = find(email);
        if (account != null && !facebookId.equals(account.facebookId)) {
            return messageAuth(400, EMAIL_USED);
        }
        if (account == null && findByFacebookId(facebookId) != null) {
            return messageAuth(400, "This Facebook account is already linked to another user.");
        }
        if (account == null) {
            account = create(email, null, "0");
            account.facebookId = facebookId;
            account.first_name = request.params.get("first_name");
            account.last_name = request.params.get("last_name");
        }
        return messageAuth(200, account);
    }

    /** GET request_reset_password: keeps a reset code for the account, which a mail would carry. */
    private synchronized BackendServer.Reply requestResetPassword(BackendServer.Request request) {
        Account account = find(request.params.get("email"));
        if (account == null) {
            return resetReply(404, "No account uses this email address.", false);
        }
        account.resetCode = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        System.out.println(String.format("[backend] mail to %s: your password reset code is %s",
                account.email, account.resetCode));
        return resetReply(200, "A reset code has been sent to your email address.", true);
    }

    /** POST reset_password: the pending reset code of the account sets its new password. */
    private synchronized BackendServer.Reply resetPassword(BackendServer.Request request) {
        Account account = find(request.params.get("email"));
        if (account == null) {
            return resetReply(404, "No account uses this email address.", false);
        }
        String code = request.params.get("reset_token");
        String password = request.params.get("new_password");
        if (account.resetCode == null || !account.resetCode.equals(code) || isEmpty(password)) {
            return resetReply(403, "The reset code is not valid.", false);
        }
        account.password = password;
        account.resetCode = null;
        return resetReply(200, "Your password has been changed.", true);
    }

    /** POST user_facebook_id: links a Facebook user to the account; 409 when another account has it. */
    private synchronized BackendServer.Reply linkFacebook(BackendServer.Request request) {
        Account account = authorize(request);
        if (account == null) {
            return unauthorized();
        }
        String facebookId = request.params.get("id");
        Account holder = findByFacebookId(facebookId);
        if (isEmpty(facebookId) || holder != null && holder != account) {
            return reply(409, "success", false);
        }
        account.facebookId = facebookId;
        if (account.first_name.isEmpty() && account.last_name.isEmpty()) {
            account.first_name = request.params.get("first_name");
            account.last_name = request.params.get("last_name");
        }
        return reply(200, "success", true);
    }

    /**
     * POST new_referral: the new user came through the link of the referrer (its e-mail), who
     * earns the reward of the rule, once per new user.
     */
    private synchronized BackendServer.Reply newReferral(BackendServer.Request request) {
        Account account = authorize(request);
        if (account == null) {
            return unauthorized();
        }
        Account referrer = find(request.params.get("referrer_id"));
        Double reward = REFERRAL_REWARDS.get(request.params.get("reward_rule"));
        if (referrer == null || referrer == account || account.referrer != null || reward == null) {
            return reply(400, "success", false);
        }
        account.referrer = referrer.email;
        referrer.reward += reward;
        referrer.histories.add(new History("Referral reward", "reward",
                String.format("%s signed up with your link", account.email), reward));
        return reply(200, "success", true);
    }

    /**
     * Creates an account.
     *
     * @return the new account, or null when the email is used already
     */
    public synchronized Account create(String email, String password, String zipCode) {
        String key = email.trim().toLowerCase(Locale.US);
        if (accountsByEmail.containsKey(key)) {
            return null;
        }
        Account account = new Account();
        account.id = String.valueOf(accountsByEmail.size() + 1);
        // The user's referral link: a sign up through it credits this user (new_referral).
        account.share_link = "https://link.example/?user_id=" + URLEncoder.encode(email.trim(), StandardCharsets.UTF_8) + "&reward_rule=1";
        account.email = email.trim();
        account.password = password;
        account.zip_code = zipCode;
        accountsByEmail.put(key, account);
        return account;
    }

    public synchronized Account find(String email) {
        return email == null ? null : accountsByEmail.get(email.trim().toLowerCase(Locale.US));
    }

    /**
     * @return a new access token for the account, in the OAuth token reply's shape
     */
    public synchronized Map<String, Object> issueToken(Account account) {
        String accessToken = UUID.randomUUID().toString();
        accountsByToken.put(accessToken, account);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("access_token", accessToken);
        reply.put("expires_in", TOKEN_LIFETIME);
        reply.put("token_type", "bearer");
        reply.put("scope", "user");
        reply.put("refresh_token", UUID.randomUUID().toString());
        accountsByRefreshToken.put((String) reply.get("refresh_token"), account);
        return reply;
    }

    /**
     * @return the account whose access token the request carries, or null
     */
    public synchronized Account authorize(BackendServer.Request request) {
        String token = request.params.get("access_token");
        return token == null ? null : accountsByToken.get(token);
    }

    /**
     * @return the account of a refresh token, which is used up, or null
     */
    private synchronized Account redeemRefreshToken(String refreshToken) {
        return refreshToken == null ? null : accountsByRefreshToken.remove(refreshToken);
    }

    private synchronized Account findByFacebookId(String facebookId) {
        for (Account account : accountsByEmail.values()) {
            if (facebookId != null && facebookId.equals(account.facebookId)) {
                return account;
            }
        }
        return null;
    }

    /** @return a JSON reply holding one field */
    static BackendServer.Reply reply(int code, String name, Object value) {
        return BackendServer.Reply.json(code, GSON.toJson(Collections.singletonMap(name, value)));
    }

    /** @return a register or settings reply, as the app's MessageAuth and MessageAuth400 read it */
    private static BackendServer.Reply messageAuth(int status, Object result) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("status", status);
        reply.put("result", result);
        return BackendServer.Reply.json(200, GSON.toJson(reply));
    }

    private static BackendServer.Reply resetReply(int code, String message, boolean success) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("message", message);
        reply.put("success", success);
        return BackendServer.Reply.json(code, GSON.toJson(reply));
    }

    private static BackendServer.Reply oauthError(String error, String description) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("error", error);
        reply.put("error_description", description);
        return BackendServer.Reply.json(400, GSON.toJson(reply));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static BackendServer.Reply unauthorized() {
        return BackendServer.Reply.json(401, "{\"message\":\"Unauthorized\"}");
    }

    /** The app's wire format for dates (helper.DateDeserializer). */
    static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
