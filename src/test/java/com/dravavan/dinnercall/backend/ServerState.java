/*
 * Test helpers that seed the in-memory backend and the app's preferences so that a test starts
 * from the state it needs. They write directly into Accounts and Meals objects or add routes on
 * BackendServer, without going over HTTP. order runs through Meals' submit and pay, so the order
 * exists as if the app had placed and paid for it.
 */
package com.dravavan.dinnercall.backend;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Puts on the backend replacement what a test starts from: a user's money and saved cards, and
 * orders already paid.
 */
public class ServerState {

    /**
     * Sets what the server holds for the user, and what the app keeps of it from its last
     * download of the user's settings.
     */
    public static void funds(Accounts.Account account, double balance, double reward) {
        account.balance = balance;
        account.reward = reward;
        // Stored as strings, the way the settings download leaves them. commit writes
        // synchronously, so the app reads the values at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("balance", String.valueOf(balance))
                .putString("reward", String.valueOf(reward))
                .commit();
    }

    /**
     * Gives the user a profile picture, served as an uploaded one is.
     */
    public static void picture(Backend backend, Accounts.Account account, String baseURL, byte[] jpeg) {
        // The path is relative: account "1" gets "user_pictures/1.jpeg", and baseURL in front of
        // it makes the URL the profile holds.
        String path = String.format("user_pictures/%s.jpeg", account.id);
        // Every GET of that path returns the same bytes with status 200.
        backend.server.route("GET", path, request -> new BackendServer.Reply(200, "image/jpeg", jpeg));
        account.picture = baseURL + path;
    }

    /**
     * @return the id of the new saved card
     */
    public static String addCard(Accounts.Account account, String brand, String number) {
        return Settings.addCard(account, brand, number).id;
    }

    /**
     * Orders and pays, with a saved card, one meal for pickup at the given time.
     *
     * @param favourite true to add the meal's store to the user's favourites
     * @return the id and the number of the order to pick up
     */
    public static String[] order(Backend backend, Accounts.Account account, String mealId, int serving, int pickupTime,
                                 boolean favourite) throws Meals.Refusal {
        // Reuses the first saved card, or adds a Visa card when the user has none.
        String card = account.cards.isEmpty() ? addCard(account, "Visa", "**** 4242") : account.cards.get(0).id;
        // For meal "101", serving 2 and pickup 1800 the body is
        // [{"meals":[{"id":"101","serving":2}],"pickuptime":1800}].
        Meals.Order order = backend.meals.submit(account,
                String.format("[{\"meals\":[{\"id\":\"%s\",\"serving\":%d}],\"pickuptime\":%d}]", mealId, serving, pickupTime), favourite);
        backend.meals.pay(order, String.format("[\"%s\"]", card));
        // One meal in one entry gives one pickup, so only the first is read.
        Meals.Pickup pickup = order.pickups.get(0);
        return new String[]{pickup.id, pickup.number};
    }

    /**
     * Leaves the user with no favourite stores.
     */
    public static void clearFavourites(Backend backend, Accounts.Account account) {
        backend.meals.favouritesOf(account).clear();
    }

    /**
     * @return the names of the companies whose stores are the user's favourites
     */
    public static List<String> favourites(Backend backend, Accounts.Account account) {
        List<String> names = new ArrayList<String>();
        // Reads the map directly rather than calling favouritesOf, so no entry is created; a user
        // with no entry gets an empty list.
        Set<Meals.Company> companies = backend.meals.favourites.get(account);
        if (companies != null) {
            for (Meals.Company company : companies) {
                names.add(company.name);
            }
        }
        return names;
    }

    /** The user adds a seeded company ("1" to "3") to the favourite stores. */
    public static void addFavourite(Backend backend, Accounts.Account account, String companyId) {
        // An id that matches no company adds nothing and raises no error.
        for (Meals.Company company : backend.meals.companies) {
            if (company.id.equals(companyId)) {
                backend.meals.favouritesOf(account).add(company);
            }
        }
    }

    /** The store hands the order over. */
    public static void pickUp(Backend backend, String number) {
        backend.meals.pickUp(number);
    }
}
