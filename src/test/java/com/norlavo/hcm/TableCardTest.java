/*
 * Tests TableActivityCard, which shows each row of a view as a card of field name and value pairs.
 * A card's menu lists its views and actions and passes that card's key on, and the action button
 * starts the create form. An action changes the server row and then jumps to another view. An
 * empty linked list jumps once to its "jump.empty" target. The menu helpers are reused from
 * TableTest.
 */
package com.norlavo.hcm;

import static com.norlavo.hcm.TableTest.choose;
import static com.norlavo.hcm.TableTest.entries;
import static com.norlavo.hcm.TableTest.longPress;
import static com.norlavo.hcm.TableTest.nothingMoreStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Activities.FormViewActivity;
import com.norlavo.hcm.Activities.TableActivityCard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

public class TableCardTest extends AppTest {
    TableActivityCard cards;
    RecyclerView list;

    void open() {
        // A plain activity serves only as the context for building the intent.
        Intent intent = new Intent(Robolectric.setupActivity(android.app.Activity.class), TableActivityCard.class)
                .putExtra("accessToken", token()).putExtra("viewLink", "2:0").putExtra("viewName", "Employees");
        cards = Robolectric.buildActivity(TableActivityCard.class, intent).setup().get();
        list = cards.findViewById(R.id.cardContainer);
        // Two cards, with the second one holding three field rows, marks a finished load.
        BooleanSupplier shown = () -> list.getChildCount() == 2 && ((RecyclerView) list.getChildAt(1).findViewById(R.id.cardRowRecycler)).getChildCount() == 3;
        waitFor("the cards", shown);
        // onCreate and onResume each load the cards; a press before the second load is lost.
        try {
            nothingMoreStarted(cards);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // A second load may rebuild the list, so the cards are awaited again before any test
        // presses them.
        waitFor("the cards again", shown);
    }

    ListView menu(int card) {
        // The long press goes to the card's rowMenu view; card is the child index in the list.
        return longPress(list.getChildAt(card).findViewById(R.id.rowMenu));
    }

    @Test
    public void cardsShowTheRowsAndOpenTheirViews() {
        open();
        RecyclerView fields = list.getChildAt(0).findViewById(R.id.cardRowRecycler);
        // Each field row holds the label TextView first and then the value.
        List<TextView> first = views(fields.getChildAt(0), TextView.class);
        assertEquals("Name", first.get(0).getText().toString());
        assertEquals("Amina Otieno", first.get(1).getText().toString());

        ListView menu = menu(1);
        assertEquals(List.of("Employee", "Employee details", "Leave of employee", "Approve", "Suspend"), entries(menu));
        choose(menu, "Employee details");
        Intent view = nextStarted(cards);
        assertEquals(FormViewActivity.class.getName(), view.getComponent().getClassName());
        // The second card is record 2, so its key goes out as keyfield.
        assertEquals("2", view.getStringExtra("keyfield"));

        cards.findViewById(R.id.actionFab).performClick();
        Intent form = nextStarted(cards);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        // The create button opens the form of view 2 as "2:0:0", with no key.
        assertEquals("2:0:0", form.getStringExtra("viewLink"));
    }

    @Test
    public void emptyCardsJumpOnce() throws Exception {
        Intent intent = new Intent(Robolectric.setupActivity(android.app.Activity.class), TableActivityCard.class)
                .putExtra("accessToken", token()).putExtra("viewLink", "3:0").putExtra("keyfield", "2").putExtra("jump.empty", "3:0:0");
        ActivityController<TableActivityCard> controller = Robolectric.buildActivity(TableActivityCard.class, intent).setup();
        assertEquals("3:0:0", nextStarted(controller.get()).getStringExtra("viewLink"));
        nothingMoreStarted(controller.get());
        // Going through stop, restart and resume makes the activity load again; the second check
        // proves the reload does not jump a second time.
        controller.pause().stop().restart().resume();
        nothingMoreStarted(controller.get());
    }

    @Test
    public void actionRunsOnThePressedCard() throws Exception {
        open();
        // A long press on the whole card container opens the same menu as rowMenu.
        choose(longPress(list.getChildAt(1).findViewById(R.id.tableCardContainer)), "Approve");
        Intent jump = nextStarted(cards);
        assertEquals("Approve done for record 2.", ShadowToast.getTextOfLatestToast());
        assertEquals("Approved", server.rows("employees").getJSONObject(1).getString("status"));
        // After the action the card jumps to view "2:0:1" for the same record 2.
        assertEquals("2:0:1", jump.getStringExtra("viewLink"));
        assertEquals("2", jump.getStringExtra("keyfield"));
    }
}
