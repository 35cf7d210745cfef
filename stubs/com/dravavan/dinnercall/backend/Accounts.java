/*
 * Stand-in for DinnerCall's REST backend (see BackendServer): the accounts part, with the users,
 * their tokens, balances, cards and histories, held in memory.
 */
package com.dravavan.dinnercall.backend;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
        transient final List<Card> cards = new ArrayList<Card>();
        transient final List<History> histories = new ArrayList<History>();
        /** The messages sent from the help screen: name, email, section and message. */
        transient final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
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

    private final Map<String, Account> accountsByEmail = new LinkedHashMap<String, Account>();
    private final Map<String, Account> accountsByToken = new HashMap<String, Account>();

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
        return reply;
    }

    /**
     * @return the account whose access token the request carries, or null
     */
    public synchronized Account authorize(BackendServer.Request request) {
        String token = request.params.get("access_token");
        return token == null ? null : accountsByToken.get(token);
    }

    public static BackendServer.Reply unauthorized() {
        return BackendServer.Reply.json(401, "{\"message\":\"Unauthorized\"}");
    }

    /** The app's wire format for dates (helper.DateDeserializer). */
    static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
