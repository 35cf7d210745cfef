/*
 * Tests the family dinner album, whose dinners are logged straight into the backend before the
 * album is opened and its grid read. In the first test, ann has a plain dinner and a dinner with a
 * red picture, and bob has a dinner with a blue picture. The grid must show ann's pictured dinner
 * first, with its thumbnail, and only a tap on a pictured dinner may open its details. The second
 * test replaces the server's dinner list with a fixed reply whose dinner has no pictures. The
 * third checks the message shown when there are no dinners.
 */
package com.dravavan.dinnercall.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.BackendServer;
import com.dravavan.dinnercall.backend.FamilyDinners;
import com.dravavan.dinnercall.model.Dinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FamilyDinnerAlbumActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void theGridShowsTheDinnersWithTheirThumbnailsAndATapOpensThePictures() throws Exception {
        Accounts.Account ann = rule.signIn("ann@example.com");
        rule.backend.familyDinners.log(ann, 3, 1800, new Date(), 0, 0);
        FamilyDinners.Dinner pictured = rule.backend.familyDinners.log(ann, 4, 5400, new Date(), 0, 0);
        rule.backend.familyDinners.addPicture(pictured, BackendRule.jpeg(Color.RED));
        // A second account's pictured dinner; the grid's third cell still has no id, so it does
        // not appear there.
        Accounts.Account bob = rule.backend.accounts.create("bob@example.com", "secret1", "10001");
        rule.backend.familyDinners.addPicture(rule.backend.familyDinners.log(bob, 2, 900, new Date(), 0, 0),
                BackendRule.jpeg(Color.BLUE));

        FamilyDinnerAlbumActivity album = Robolectric.buildActivity(FamilyDinnerAlbumActivity.class).setup().get();
        GridView grid = album.findViewById(R.id.gridView);
        // The thumbnail loads after the adapter is set, so both are waited for.
        BackendRule.idleUntil(() -> grid.getAdapter() != null && ((Dinner) grid.getItemAtPosition(0)).getThumbnail() != null);
        // The pictured dinner comes first, though it was logged second.
        assertEquals(pictured.getId(), ((Dinner) grid.getItemAtPosition(0)).getId());
        // Thumbnails are scaled to a width of 150.
        assertEquals(150, ((Dinner) grid.getItemAtPosition(0)).getThumbnail().getWidth());
        // Position 2 exists but has a null id, a cell with no dinner behind it.
        assertNull(((Dinner) grid.getItemAtPosition(2)).getId());

        // The dinner without pictures opens nothing.
        grid.performItemClick(null, 1, 1);
        assertNull(shadowOf(album).getNextStartedActivity());
        grid.performItemClick(null, 0, 0);
        Intent details = shadowOf(album).getNextStartedActivity();
        assertEquals(FamilyDinnerPictureDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(pictured.getId(), details.getStringExtra("id"));
    }

    @Test
    public void aDinnerWithAnEmptyPictureListDoesNotOpen() throws Exception {
        rule.signIn("ann@example.com");
        // Replaces the GET dinners_pictures route with a fixed reply: one dinner whose pictures
        // array is empty.
        rule.backend.server.route("GET", "dinners_pictures", request -> BackendServer.Reply.json(200,
                "[{\"id\":\"d1\",\"number\":\"1\",\"date\":\"2024-03-05 19:00:00\",\"time\":1800,"
                        + "\"participants\":3,\"note\":\"\",\"pictures\":[]}]"));

        FamilyDinnerAlbumActivity album = Robolectric.buildActivity(FamilyDinnerAlbumActivity.class).setup().get();
        GridView grid = album.findViewById(R.id.gridView);
        BackendRule.idleUntil(() -> grid.getAdapter() != null);
        // The grid lists the dinner, but with no picture a tap starts nothing.
        grid.performItemClick(null, 0, 0);
        assertNull(shadowOf(album).getNextStartedActivity());
    }

    @Test
    public void anEmptyAlbumShowsItsMessage() throws Exception {
        rule.signIn("ann@example.com");

        FamilyDinnerAlbumActivity album = Robolectric.buildActivity(FamilyDinnerAlbumActivity.class).setup().get();
        // With no dinners, the message is shown and the grid is made INVISIBLE, not GONE.
        BackendRule.idleUntil(() -> album.findViewById(R.id.galleryText).isShown());
        assertEquals(View.INVISIBLE, album.findViewById(R.id.gridView).getVisibility());
    }
}
