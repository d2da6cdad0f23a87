/*
 * Checks the support chat screen against the stub panel. Each test first gets a session token by
 * calling the panel's login action directly, then builds ChatActivity and waits for the
 * conversation bubbles. One test reads the seeded bubbles and sends a message through the write
 * dialog. The other checks that a blank message is refused and that the panel's stored chat for
 * the token does not grow.
 */
package pl.quadatec.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var list: LinearLayout
    private lateinit var a: ChatActivity

    /** jan's session, from the panel's login as LoginActivity makes it; then the chat screen with its conversation. */
    @Before fun open() {
        Stubs.start()
        // The token comes from a real login call through Link, with DeviceId.fill adding the
        // device fields, so the panel keeps a conversation under it.
        Prefs(ctx).apply { clear() }.token =
            Link.call(DeviceId.fill(ctx, JSONObject().put("a", "login").put("u", "jan.k").put("pw", "tv-jan"))).getString("token")
        a = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        list = a.findViewById(R.id.chatList)
        // At least three bubbles means the conversation seeded by the panel has been drawn.
        waitFor { list.childCount >= 3 }
    }

    /**
     * Each bubble is a LinearLayout: child 0 starts with the author before a space, and child 1
     * holds the message. The result reads like "Ty: text".
     */
    private fun bubble(i: Int) = (list.getChildAt(i) as LinearLayout).let { b ->
        (b.getChildAt(0) as TextView).text.toString().substringBefore(" ") + ": " + (b.getChildAt(1) as TextView).text }
    /**
     * Opens the write dialog, types the text and presses send; the dialog stays reachable through
     * ShadowDialog for later checks.
     */
    private fun write(text: String) {
        a.findViewById<View>(R.id.chatWrite).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.inEdit).setText(text)
        d.findViewById<View>(R.id.inSend).performClick()
    }

    @Test fun conversationFromThePanelAndAMessageSentShowsInIt() {
        assertEquals("Ty: Dzień dobry, nie działa mi kanał Seriale+.", bubble(0))
        assertEquals("Wioska: Kanał powinien już działać. Prosimy o informację, gdyby nie.", bubble(2))
        assertEquals("", a.findViewById<TextView>(R.id.chatStatus).text.toString())
        val before = list.childCount
        write("Teraz działa, dziękuję")
        // Sending is not immediate, so the test waits for the extra bubble instead of reading it
        // at once.
        waitFor { list.childCount == before + 1 }
        assertEquals("Ty: Teraz działa, dziękuję", bubble(before))
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun emptyMessageIsRefused() {
        // Counts the messages the panel holds for this token, to prove afterwards that the blank
        // one was never posted.
        val sent = Stubs.panel.chats.getValue(Prefs(ctx).token!!).size
        // Spaces only count as an empty message.
        write("   ")
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        assertEquals("Wpisz treść wiadomości.", d.findViewById<TextView>(R.id.inError).text.toString())
        assertEquals(sent, Stubs.panel.chats.getValue(Prefs(ctx).token!!).size)
    }
}
