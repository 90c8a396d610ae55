/*
 * Drives the recordings list screen end to end under Robolectric. Each test opens SleepMain,
 * clicks its list button and builds SimpleFileM from the intent that click started, then acts on
 * rows, buttons, popups and the options menu and checks the record folder on disk. Rows are found
 * through the static SimpleFileM.paths list, which the screen fills and the helpers read, so a
 * file's index there is its row position. Popups are read only after the main looper runs, and
 * setUp and tearDown reset the app's statics so that no test sees another's selection.
 */
package com.my.leo.somniloquy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    private SimpleFileM list;
    private ListView rows;
    /**
     * Two WAV recordings in the record folder, plus a text file that the list is expected to leave
     * out.
     */
    private File first, second, notes;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        new TestSupport.Microphone().install();
        // 16384 bytes of silence behind the 44-byte header make a 16428-byte file.
        first = TestSupport.writeWav("night-1.wav", 8000, new byte[16 * 1024]);
        second = TestSupport.writeWav("night-2.wav", 8000, new byte[2048]);
        notes = new File(TestSupport.recordDir(), "notes.txt");
        // createNewFile returns false if the file already exists, so set-up fails then.
        assertTrue(notes.createNewFile());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
    }

    private void open() {
        // Opens the list through the main screen's button rather than building SimpleFileM
        // directly, so the list starts with the intent the app itself sends.
        SleepMain main = Robolectric.buildActivity(SleepMain.class).setup().get();
        main.findViewById(R.id.mGoListBut).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleFileM.class.getName(), next.getComponent().getClassName());
        list = Robolectric.buildActivity(SimpleFileM.class, next).setup().get();
        rows = list.findViewById(R.id.filelist);
    }

    private int rowOf(File file) {
        // Returns -1 when the path is not listed; otherwise the index in paths is also the adapter
        // position.
        return SimpleFileM.paths.indexOf(file.getPath());
    }

    private View row(int position) {
        // Passing null as convertView makes the adapter inflate a new row, so the view shows the
        // current selection state.
        return rows.getAdapter().getView(position, null, rows);
    }

    private void select(File file) {
        int position = rowOf(file);
        // performItemClick runs the list's item click listener, which is expected to set
        // SimpleFileM.file_view_position just as a real tap would.
        rows.performItemClick(row(position), position, position);
    }

    /** Popups open from a posted message: run the looper, then take the one shown. */
    private View popup() {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    private String[] names() {
        // list() gives names in no fixed order; sorting lets the assertions compare exact arrays.
        String[] names = TestSupport.recordDir().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void listsTheRecordingsWithSizeAndDateAndSelects() {
        open();
        assertEquals(2, rows.getAdapter().getCount());
        // notes.txt is in the folder but gets no row.
        assertEquals(-1, SimpleFileM.paths.indexOf(notes.getPath()));
        View row = row(rowOf(first));
        assertEquals("night-1.wav", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // 16428 bytes is just over 16 KiB, and the row is expected to read 16KB.
        assertEquals("16KB", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // Only the shape of the modification time is checked: two-digit fields, a four-digit year
        // and a 12-hour clock with AM or PM, because the value depends on when setUp wrote the
        // file.
        assertTrue(((TextView) row.findViewById(R.id.text2)).getText().toString()
                .matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"));

        select(second);
        assertEquals(rowOf(second), SimpleFileM.file_view_position);
        // The selected row turns yellow, while other rows keep white text.
        assertEquals(Color.YELLOW, ((ColorDrawable) row(rowOf(second)).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) row(rowOf(first)).findViewById(R.id.text)).getCurrentTextColor());

        int position = rowOf(first);
        // Calls the long-click listener directly; it must select the row as well as open the
        // one-file delete popup.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row(position), position, position);
        assertEquals(position, SimpleFileM.file_view_position);
        // delonebut deletes at once, with no second question.
        popup().findViewById(R.id.delonebut).performClick();
        assertArrayEquals(new String[]{"night-2.wav", "notes.txt"}, names());
    }

    @Test
    public void deletesTheSelectedFileAfterAsking() {
        open();
        select(second);
        // mdelobut only asks: both files still exist until the popup's delone3 is pressed.
        list.findViewById(R.id.mdelobut).performClick();
        assertTrue(first.exists() && second.exists());
        popup().findViewById(R.id.delone3).performClick();
        assertArrayEquals(new String[]{"night-1.wav", "notes.txt"}, names());
        // The adapter is refreshed after the delete, so one row is left.
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void deletesAllRecordingsAfterAsking() {
        open();
        list.findViewById(R.id.mdelabut).performClick();
        // Pbut3 confirms; notes.txt survives because only recordings are removed, and the emptied
        // list then shows the norecord toast.
        popup().findViewById(R.id.Pbut3).performClick();
        assertArrayEquals(new String[]{"notes.txt"}, names());
        assertEquals(list.getString(R.string.norecord), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renamesTheSelectedFileAndKeepsItOnAnEmptyName() {
        open();
        select(first);
        list.findViewById(R.id.mList4).performClick();
        View rename = popup();
        EditText name = rename.findViewById(R.id.popeditname);
        // The rename field is prefilled with the name minus its .wav extension.
        assertEquals("night-1", name.getText().toString());
        name.setText("");
        // An empty name leaves the folder unchanged.
        rename.findViewById(R.id.Pbut5).performClick();
        assertArrayEquals(new String[]{"night-1.wav", "night-2.wav", "notes.txt"}, names());

        list.findViewById(R.id.mList4).performClick();
        rename = popup();
        ((EditText) rename.findViewById(R.id.popeditname)).setText("talk");
        rename.findViewById(R.id.Pbut5).performClick();
        // talk becomes talk.wav, so the extension is added back, and the list still has two rows.
        assertArrayEquals(new String[]{"night-2.wav", "notes.txt", "talk.wav"}, names());
        assertEquals(2, rows.getAdapter().getCount());

        select(new File(TestSupport.recordDir(), "talk.wav"));
        list.findViewById(R.id.mList4).performClick();
        rename = popup();
        ((EditText) rename.findViewById(R.id.popeditname)).setText("night-2");
        rename.findViewById(R.id.Pbut5).performClick();
        // Renaming onto an existing name is refused: talk.wav stays, and night-2.wav still has its
        // 44-byte header plus 2048 data bytes, so nothing was written over it.
        assertArrayEquals(new String[]{"night-2.wav", "notes.txt", "talk.wav"}, names());
        assertEquals(44 + 2048, second.length());
    }

    @Test
    public void aFolderRowReusingAFileRowShowsNoSizeOrDate() {
        // A directory named like a recording is listed, unlike notes.txt.
        File folder = new File(TestSupport.recordDir(), "old.wav");
        assertTrue(folder.mkdir());
        open();
        // Passing the first file's row as convertView makes the adapter reuse a view that already
        // shows a size and a date; the folder row must clear both.
        View row = rows.getAdapter().getView(SimpleFileM.paths.indexOf(folder.getPath()), row(rowOf(first)), rows);
        assertEquals("old.wav", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.text2)).getText().toString());
    }

    @Test
    public void sharesTheSelectedFileThroughTheProvider() {
        open();
        select(second);
        list.findViewById(R.id.mList5).performClick();
        // The share button is expected to wrap an ACTION_SEND in a chooser.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The read grant lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The file is served through a content provider under the app's package authority, not as
        // a file Uri.
        assertEquals("com.my.leo.somniloquy.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/night-2.wav"));
    }

    @Test
    public void playOpensThePlayerAndBackReturnsToTheMainScreen() {
        open();
        select(second);
        list.findViewById(R.id.mList1).performClick();
        assertEquals(PlayAudio.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The player finds its file through the static position and paths, so the selection must
        // still point at night-2.
        assertEquals(second.getPath(), SimpleFileM.paths.get(SimpleFileM.file_view_position));
        // Back on the list is expected to start SleepMain.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SleepMain.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuOffersDeleteDeleteAllAndRename() {
        open();
        Menu menu = new RoboMenu(list);
        // Calling onCreatePanelMenu with the options panel feature runs the activity's menu
        // creation into the fake menu.
        list.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals(3, menu.size());
        assertEquals(list.getString(R.string.delete), menu.getItem(0).getTitle().toString());
        assertEquals(list.getString(R.string.deleteall), menu.getItem(1).getTitle().toString());
        assertEquals(list.getString(R.string.rename), menu.getItem(2).getTitle().toString());
        select(first);
        // Menu item 0 deletes the selected file at once, without the popup that the delete button
        // shows.
        shadowOf(list).clickMenuItem(0);
        assertArrayEquals(new String[]{"night-2.wav", "notes.txt"}, names());
        shadowOf(list).clickMenuItem(2);
        // Once night-1 is gone, rename offers night-2, the only recording left.
        assertEquals("night-2", ((EditText) popup().findViewById(R.id.popeditname)).getText().toString());
    }

    @Test
    public void emptyFolderSaysThereIsNoRecording() {
        // Only notes.txt is left, and the list does not count it.
        assertTrue(first.delete() && second.delete());
        open();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(list.getString(R.string.norecord), ShadowToast.getTextOfLatestToast());
    }
}
