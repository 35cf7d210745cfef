/*
 * Stand-in for DinnerCall's REST backend (see BackendServer): the account settings part, with the
 * profile fields, the profile picture, the daily reminder, the saved cards, reloads, the account
 * history, the rewards page and the feedback, held on the accounts in memory.
 */
package com.dravavan.dinnercall.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * The requests of the account, edit account, payment settings, rewards and help screens.
 */
public class Settings {

    /** Histories per page, the same for the first page and the ones that follow. */
    static final int PAGE_SIZE = 10;
    /** The reload amounts and automatic reload thresholds the app offers. */
    private static final List<Integer> RELOAD_AMOUNTS = Arrays.asList(25, 50, 100);
    private static final List<Integer> RELOAD_LIMITS = Arrays.asList(10, 15, 25);
    /** Reloads earn this share of the amount in DinnerBucks. */
    private static final double RELOAD_REWARD = 0.05;
    /** Response code of a card or reload request that succeeded, and of one that was refused. */
    private static final int OK = 30, REFUSED = 40;

    /** Answers a request of a signed-in user. */
    private interface AccountRoute {
        BackendServer.Reply handle(Accounts.Account account, BackendServer.Request request) throws Exception;
    }

    private final BackendServer server;
    private final Accounts accounts;
    private final String baseURL;
    private int pictureCount;

    /**
     * @param baseURL the app's base URL, under which the uploaded pictures are served
     */
    Settings(BackendServer server, Accounts accounts, String baseURL) {
        this.server = server;
        this.accounts = accounts;
        this.baseURL = baseURL;

        field("user_first_name", "first_name", value -> true, (account, value) -> account.first_name = value);
        field("user_last_name", "last_name", value -> true, (account, value) -> account.last_name = value);
        field("user_phone_number", "phone", value -> true, (account, value) -> account.phone = value);
        field("user_zip_code", "zip", value -> !value.isEmpty(), (account, value) -> account.zip_code = value);
        field("user_search_radius", "radius", value -> number(value) >= 10 && number(value) <= 50,
                (account, value) -> account.radius = number(value));
        field("user_grown_up_questions", "show_grown_up_question", value -> value.matches("true|false"),
                (account, value) -> account.grown_up_questions = value.equals("true"));
        field("user_daily_remainder", "daily_remainder", value -> value.matches("0|\\d{4}"),
                (account, value) -> account.reminder_time = value);
        serve("POST", "user_picture", this::picture);

        serve("POST", "add_payment_method", this::addCard);
        serve("POST", "default_payment_method", this::defaultCard);
        serve("POST", "delete_payment_method", this::deleteCard);
        serve("POST", "instant_reload_account", this::instantReload);
        serve("POST", "user_automatic_reload", this::automaticReload);

        serve("GET", "account_histories_page", this::firstHistoryPage);
        serve("GET", "account_histories", (account, request) ->
                BackendServer.Reply.json(200, Accounts.GSON.toJson(historyPage(account, number(request.params.get("currentPage"))))));
        serve("GET", "get_reward_description", this::rewardPage);
        serve("POST", "submit_feedback", this::feedback);
    }

    private void serve(String method, String path, AccountRoute route) {
        server.route(method, path, request -> {
            Accounts.Account account = accounts.authorize(request);
            if (account == null) {
                return Accounts.unauthorized();
            }
            synchronized (this) {
                return route.handle(account, request);
            }
        });
    }

    /** A profile field: stored when the value is sent and valid, answered with {success}. */
    private void field(String path, String param, Predicate<String> valid, BiConsumer<Accounts.Account, String> store) {
        serve("POST", path, (account, request) -> {
            String value = request.params.get(param);
            boolean success = value != null && valid.test(value.trim());
            if (success) {
                store.accept(account, value.trim());
            }
            return success(success);
        });
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static BackendServer.Reply success(boolean success) {
        return BackendServer.Reply.json(200, "{\"success\":" + success + "}");
    }

    private static BackendServer.Reply json(Object... keysAndValues) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            reply.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return BackendServer.Reply.json(200, Accounts.GSON.toJson(reply));
    }

    private static BackendServer.Reply refused(String text) {
        return json("response_code", REFUSED, "response_text", text);
    }

    /** Keeps the JPEG of the multipart upload, serves it back and points the account's picture at it. */
    private BackendServer.Reply picture(Accounts.Account account, BackendServer.Request request) {
        byte[] jpeg = filePart(request);
        if (jpeg == null || jpeg.length < 2 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            return success(false);
        }
        String path = String.format("user_pictures/%s-%d.jpeg", account.id, ++pictureCount);
        server.route("GET", path, picture -> new BackendServer.Reply(200, "image/jpeg", jpeg));
        account.picture = baseURL + path;
        return success(true);
    }

    /** @return the content of the first file part of a multipart body, or null */
    private static byte[] filePart(BackendServer.Request request) {
        String contentType = request.headers.get("content-type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0 || request.body == null) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        int headers = body.indexOf("filename=");
        int start = headers < 0 ? -1 : body.indexOf("\r\n\r\n", headers);
        int end = start < 0 ? -1 : body.indexOf(new String(delimiter, StandardCharsets.ISO_8859_1), start);
        return end < 0 ? null : Arrays.copyOfRange(request.body, start + 4, end);
    }

    /** Makes a card of the payment token; the token does not tell the card's number, so its id is shown masked. */
    private BackendServer.Reply addCard(Accounts.Account account, BackendServer.Request request) {
        String token = request.params.get("payment_method_nonce");
        if (token == null || token.trim().length() < 4) {
            return refused("The card could not be added");
        }
        addCard(account, "Card", "**** " + token.substring(token.length() - 4).toUpperCase());
        return json("response_code", OK, "response_text", "The card was added");
    }

    /**
     * Saves a card on the account; the first one becomes the default.
     *
     * @param number the masked number
     */
    public static Accounts.Card addCard(Accounts.Account account, String brand, String number) {
        Accounts.Card card = new Accounts.Card(brand, number);
        card.is_default = account.cards.isEmpty();
        account.cards.add(card);
        return card;
    }

    private static Accounts.Card findCard(Accounts.Account account, String id) {
        for (Accounts.Card card : account.cards) {
            if (card.id.equals(id)) {
                return card;
            }
        }
        return null;
    }

    private static Accounts.Card defaultCard(Accounts.Account account) {
        for (Accounts.Card card : account.cards) {
            if (card.is_default) {
                return card;
            }
        }
        return null;
    }

    private BackendServer.Reply defaultCard(Accounts.Account account, BackendServer.Request request) {
        Accounts.Card chosen = findCard(account, request.params.get("finger"));
        if (chosen == null) {
            return refused("No such card");
        }
        for (Accounts.Card card : account.cards) {
            card.is_default = card == chosen;
        }
        return json("response_code", OK, "data", account.cards);
    }

    private BackendServer.Reply deleteCard(Accounts.Account account, BackendServer.Request request) {
        Accounts.Card card = findCard(account, request.params.get("finger"));
        if (card == null) {
            return refused("No such card");
        }
        account.cards.remove(card);
        if (card.is_default && !account.cards.isEmpty()) {
            account.cards.get(0).is_default = true;
        }
        return json("response_code", OK, "data", Collections.singletonMap("cards", account.cards));
    }

    /** Adds the amount to the balance, charged to the default card, with its reward and history line. */
    private static void reload(Accounts.Account account, int amount, String name) {
        Accounts.Card card = defaultCard(account);
        account.balance += amount;
        account.reward += amount * RELOAD_REWARD;
        account.histories.add(new Accounts.History(name, "reload",
                String.format("Charged to %s %s", card.brand, card.number), amount));
    }

    private BackendServer.Reply instantReload(Accounts.Account account, BackendServer.Request request) {
        int amount = number(request.params.get("amount"));
        if (!RELOAD_AMOUNTS.contains(amount)) {
            return refused("Choose 25, 50 or 100");
        }
        if (defaultCard(account) == null) {
            return refused("Please add a payment method first!");
        }
        reload(account, amount, "Instant reload");
        return json("response_code", OK, "balance", account.balance, "reward", account.reward);
    }

    /** Turns automatic reload on, reloading at once when the balance is below the threshold, or off. */
    private BackendServer.Reply automaticReload(Accounts.Account account, BackendServer.Request request) {
        String on = String.valueOf(request.params.get("automatic_reload"));
        if (on.equals("true")) {
            int amount = number(request.params.get("reload_amount"));
            int limit = number(request.params.get("reload_limit"));
            if (!RELOAD_AMOUNTS.contains(amount) || !RELOAD_LIMITS.contains(limit) || defaultCard(account) == null) {
                return json("success", false, "balance", account.balance);
            }
            account.automatic_reload = true;
            account.reload_amount = amount;
            account.reload_limit = limit;
            if (account.balance < limit) {
                reload(account, amount, "Automatic reload");
            }
        } else if (on.equals("false")) {
            account.automatic_reload = false;
        } else {
            return json("success", false, "balance", account.balance);
        }
        return json("success", true, "balance", account.balance);
    }

    /** @return page n (from 1) of the history, newest first */
    private static List<Accounts.History> historyPage(Accounts.Account account, int page) {
        List<Accounts.History> newestFirst = new ArrayList<Accounts.History>(account.histories);
        Collections.reverse(newestFirst);
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= newestFirst.size()) {
            return Collections.emptyList();
        }
        return newestFirst.subList(from, Math.min(from + PAGE_SIZE, newestFirst.size()));
    }

    /** The account screen: the open orders (as the orders part answers new_orders), balance, first history page and count. */
    private BackendServer.Reply firstHistoryPage(Accounts.Account account, BackendServer.Request request) throws Exception {
        BackendServer.Reply newOrders = server.answer("GET", "new_orders", request);
        JsonElement orders = newOrders != null && newOrders.code == 200
                ? Accounts.GSON.fromJson(new String(newOrders.body, StandardCharsets.UTF_8), JsonElement.class)
                : new JsonArray();
        return json("orders", orders, "balance", account.balance, "histories", historyPage(account, 1),
                "totalItems", account.histories.size());
    }

    private BackendServer.Reply rewardPage(Accounts.Account account, BackendServer.Request request) {
        String page = String.format("<!DOCTYPE html><html><body style=\"font-family:sans-serif\">"
                + "<p>You have <b>$%.2f</b> in DinnerBucks.</p><ul>"
                + "<li>Reload your account with $25, $50 or $100 and earn %d%% back in DinnerBucks.</li>"
                + "<li>Share your link: friends who sign up with it earn you DinnerBucks.</li>"
                + "</ul></body></html>", account.reward, Math.round(RELOAD_REWARD * 100));
        return new BackendServer.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the message with its section and the sender's name and e-mail. */
    private BackendServer.Reply feedback(Accounts.Account account, BackendServer.Request request) {
        Map<String, String> feedback = new LinkedHashMap<String, String>();
        for (String field : new String[]{"name", "email", "section", "message"}) {
            String value = request.params.get(field);
            if (value == null || value.trim().isEmpty()) {
                return success(false);
            }
            feedback.put(field, value);
        }
        account.feedback.add(feedback);
        return success(true);
    }
}
