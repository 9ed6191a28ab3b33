/*
 * Holds the page on screen as parallel vectors and replaces it when a request's reply has been
 * read. request closes the previous job, creates a Storage job for the address and marks loading.
 * It then schedules a timeout watch on the canvas timer and hands the job to
 * BrowserCore.runInBackground. readPage builds new vectors from the reader's records outside the
 * lock and swaps them in under it, but only while the job is still the active one. activate turns
 * a focused link or form item into a new request, an SMS, an edit screen, the camera or a form
 * submit; submit collects the query from the items of the button's form.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The page on screen (its title, its elements and the focused one) and the requests that load the
 * next page.
 */
public final class Controller {

    public BrowserCanvas canvas;
    public String title = "";
    /** The page's elements in order: a String (a text run) or a FormItem. */
    public Vector items = new Vector();
    /** For each element its TextStyle and its link (both null for a FormItem). */
    public Vector styles = new Vector(), links = new Vector();
    /** For each form (FormItem.index) its method, 1 for POST. */
    public Vector methods = new Vector();
    public int focus = -1;
    /** The address of the page on screen. */
    public String historyKey;
    /**
     * The request in progress, or null when idle; a newer request replaces it, which makes
     * readPage drop the older job's page.
     */
    public Storage activeJob;
    /** The upload field a snapshot goes to, or the select a List edits. */
    public FormItem loadTarget;
    public boolean loading;
    /**
     * The last ImageSource refreshView posted a decode for, so each source is posted once.
     */
    private ImageSource decodedSource;

    public Controller(BrowserCanvas canvas) {
        this.canvas = canvas;
        historyKey = Storage.history;
    }

    public boolean isIdle() {
        return activeJob == null;
    }

    /** Closes the active job on a thread of its own: closing waits for a read in progress to end. */
    public void close(boolean cancel) {
        // The job is kept in a local so it is still closed after the field is cleared.
        final Storage job = activeJob;
        // close(false) closes the job but leaves it active and loading.
        if (cancel) {
            activeJob = null;
            setLoading(false);
        }
        if (job != null) {
            new Thread() {
                public void run() {
                    job.close();
                }
            }.start();
        }
    }

    public void setLoading(boolean on) {
        loading = on;
        // While repaintPending stays set, further calls change loading but post no further task
        // 13.
        if (!canvas.repaintPending) {
            canvas.repaintPending = true;
            canvas.post(13);
        }
    }

    public void refreshView() {
        ImageSource source = canvas.source;
        if (source != null && source.bytes != null) {
            // A new source with bytes is posted for decoding once; when the same source is seen
            // again and images[2] is still null, the image view is dropped and an error alert
            // shown.
            if (decodedSource != source) {
                decodedSource = source;
                canvas.post(23);
            } else if (BrowserCore.images[2] == null) {
                canvas.source = null;
                canvas.showError("image", BrowserCore.getString(132), BrowserCore.getString(38));
            }
        }
        canvas.repaint();
    }

    /** Puts a snapshot into its upload field. */
    public void load(byte[] data, FormItem target) {
        // The snapshot bytes become the field's upload data, its text becomes string 131, and the
        // page is laid out again.
        target.data = data;
        target.text = BrowserCore.getString(131);
        target.cachedLabel = null;
        canvas.refresh(true);
    }

    /** Starts loading address; the reply replaces the page on screen. */
    public void request(String address, String query, boolean post, String uploadName, byte[] uploadData) {
        // Closing first clears activeJob, so a page still being read for the old job is discarded
        // by readPage.
        close(true);
        // The last argument is 1 for POST and 0 for GET; readPage reads it back as job.flags.
        Storage job = new Storage(canvas, this, address, query, uploadName, uploadData, post ? 1 : 0);
        activeJob = job;
        setLoading(true);
        canvas.beginWork();
        // The watch task carries the job and fires once after timeoutMs.
        StoreTask watch = new StoreTask(canvas, 11);
        watch.job = job;
        canvas.timer.schedule(watch, BrowserCore.timeoutMs);
        BrowserCore.runInBackground(job);
    }

    /** Reads the page records of job's reply and shows the page while job is still the active one. */
    public void readPage(Storage job, ResourceReader reader) throws IOException {
        // The new page is built in local vectors so paint keeps drawing the old one until the swap
        // below.
        Vector newItems = new Vector(), newStyles = new Vector(), newLinks = new Vector(), newMethods = new Vector();
        TextStyle style = new TextStyle(0, 0);
        String link = null, action = null;
        FormItem select = null;
        StoreTask refresh = null;
        int width = canvas.getWidth() - 4;
        for (reader.readRecord(); reader.valid; reader.readRecord()) {
            int tag = reader.tagValue;
            // Index of the latest form record, -1 before any; each field created below keeps the
            // form it belongs to.
            int form = newMethods.size() - 1;
            FormItem item = null;
            switch (tag) {
            case 0x53:
                // A style record applies to all following text, while a link record applies only
                // to the next text record, which clears it.
                style = reader.style;
                break;
            case 0x4C:
                link = new String(reader.charBuffer, 0, reader.resolvedIndex);
                break;
            case 0x54:
                newItems.addElement(new String(reader.charBuffer, 0, reader.resolvedIndex));
                newStyles.addElement(style);
                newLinks.addElement(link);
                link = null;
                break;
            case 0x46:
                // A form record sets the action for the fields after it and adds its method to
                // methods.
                action = reader.stringValue;
                newMethods.addElement(new Integer(reader.argA));
                break;
            case 0x78:
            case 0x70:
            case 0x61:
            case 0x68:
            case 0x62:
                item = new FormItem(tag, reader.stringValue, reader.stringValue2, action, form, width, 0);
                // A text field keeps its TextField constraints.
                if (tag == 0x78) item.extraValue = reader.argA;
                break;
            case 0x63:
            case 0x72:
                item = new FormItem(tag, reader.stringValue, reader.stringValue2, action, reader.boolFlag, form, width, 0);
                break;
            case 0x73:
                item = select = new FormItem(tag, reader.stringValue, null, action, form, width, reader.boolFlag, reader.argA);
                break;
            case 0x6F:
                // An option goes to the most recent select record.
                select.addParam(reader.stringValue, reader.stringValue2, reader.boolFlag);
                break;
            case 0x55:
                item = new FormItem(tag, reader.stringValue, null, action, form, width, 0);
                break;
            case 0x52:
                refresh = new StoreTask(canvas, 18);
                // The refresh task's deadline is argA seconds from now.
                refresh.deadline = System.currentTimeMillis() + reader.argA * 1000L;
                break;
            }
            if (item != null) {
                newItems.addElement(item);
                // Form items get a null style and link so the three vectors stay index-aligned.
                newStyles.addElement(null);
                newLinks.addElement(null);
            }
        }
        synchronized (this) {
            // A job that is no longer active has its page dropped, and its refresh task is not
            // scheduled.
            if (activeJob != job) return;
            title = reader.text;
            items = newItems;
            styles = newStyles;
            links = newLinks;
            methods = newMethods;
            focus = -1;
            historyKey = job.query == null || job.query.length() == 0 || job.flags != 0 ? job.url
                    : job.url + (job.url.indexOf('?') < 0 ? '?' : '&') + job.query;
            canvas.scrollY = 0;
            canvas.relayout = true;
        }
        BrowserCore.currentTask = refresh;
        // The refresh task repeats every second from one second on; BrowserCore.currentTask points
        // to it, or is null when the page has none.
        if (refresh != null) canvas.timer.schedule(refresh, 1000, 1000);
        canvas.finishWork();
        canvas.post(1);
    }

    /** Follows the link or edits, toggles or submits the form item of element i. */
    public void activate(int i) {
        Object element = items.elementAt(i);
        String link = (String) links.elementAt(i);
        if (link != null) {
            // Schemes are tested in lower case, so SMS: and HTTP: match too.
            String lower = link.toLowerCase();
            int body = link.indexOf("?body=");
            if (lower.startsWith("sms:") && BrowserCore.smsSupported) {
                // The number runs from after sms: to ?body=, and the decoded body is the message:
                // sms:123?body=hi%20there sends hi there to 123.
                new SmsSender(canvas, link.substring(4, body < 0 ? link.length() : body), body < 0 ? "" : BrowserCore.urlDecode(link.substring(body + 6)), true).send();
            } else if ((lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("file:") || lower.indexOf(':') < 0)
                    && lower.indexOf(".jad") < 0 && lower.indexOf(".jar") < 0) {
                if (lower.indexOf(':') < 0 && historyKey != null) link = historyKey.substring(0, historyKey.lastIndexOf('/') + 1) + link;
                request(link, null, false, null, null);
            } else {
                // Every other link is stored in pendingUrl for task 7. This includes .jad and .jar
                // links, other schemes, and sms: links when SMS is not supported.
                canvas.pendingUrl = link;
                canvas.post(7);
            }
            return;
        }
        if (!(element instanceof FormItem)) return;
        FormItem item = (FormItem) element;
        switch (item.kind) {
        case 0x78:
        case 0x70:
        case 0x61:
            // The edit box allows 1000 characters; a password field gets PASSWORD, a text field
            // its stored constraints and the rest ANY.
            PhoneNumberBox box = new PhoneNumberBox(title, item.text, 1000, item.kind == 0x70 ? TextField.PASSWORD : item.kind == 0x78 ? item.extraValue : TextField.ANY, item);
            canvas.edit(box);
            return;
        case 0x63:
            item.checked = !item.checked;
            break;
        case 0x72:
            // Radios form a group when they share the form index and name; the others in the group
            // are cleared before this one is checked.
            for (int j = 0; j < items.size(); j++) {
                Object other = items.elementAt(j);
                if (other instanceof FormItem && ((FormItem) other).kind == 0x72 && ((FormItem) other).index == item.index && item.name.equals(((FormItem) other).name)) {
                    ((FormItem) other).checked = false;
                }
            }
            item.checked = true;
            break;
        case 0x73:
            List list = new List(title, item.multiSelect ? List.MULTIPLE : List.EXCLUSIVE);
            // Each option is appended and marked with its current selection.
            for (int j = 0; j < item.paramCount; j++) list.setSelectedIndex(list.append(item.paramNames[j], null), item.selections[j]);
            // loadTarget tells select which item the List edits when OK comes back.
            loadTarget = item;
            canvas.edit(list);
            return;
        case 0x55:
            // Without camera support an upload field does nothing.
            if (BrowserCore.snapshotSupported) {
                loadTarget = item;
                canvas.takeSnapshot(item);
            }
            return;
        case 0x62:
            submit(item);
            return;
        }
        // Only checkbox and radio changes reach this repaint; every other case returns.
        canvas.repaint();
    }

    /** Writes the choices of the List back to the select it edits. */
    public void select(List list) {
        FormItem item = loadTarget;
        if (item.multiSelect) {
            // getSelectedFlags fills selections, which must be at least as long as the list.
            list.getSelectedFlags(item.selections);
        } else {
            // For a single choice all entries are cleared and only the chosen one is set.
            item.clearSelections();
            item.selections[list.getSelectedIndex()] = true;
        }
        item.cachedLabel = null;
    }

    /** Sends the form of button to its action with the query of its items and its upload. */
    public void submit(FormItem button) {
        StringBuffer query = new StringBuffer();
        FormItem upload = null;
        for (int i = 0; i < items.size(); i++) {
            if (!(items.elementAt(i) instanceof FormItem)) continue;
            FormItem item = (FormItem) items.elementAt(i);
            // Only the button's form counts. Unchecked checkboxes and radios are left out, and of
            // the submit buttons only the one pressed sends its pair.
            if (item.index != button.index || (item.kind == 0x63 || item.kind == 0x72) && !item.checked || item.kind == 0x62 && item != button) continue;
            // The last upload field holding data supplies the upload.
            if (item.kind == 0x55 && item.data != null) upload = item;
            String pair = item.buildQuery();
            // Empty pairs are skipped and the rest joined with &.
            if (pair.length() > 0) query.append(query.length() > 0 ? "&" : "").append(pair);
        }
        // The form is posted only when its method entry is 1; a button outside any known form
        // submits with GET.
        boolean post = button.index >= 0 && button.index < methods.size() && ((Integer) methods.elementAt(button.index)).intValue() == 1;
        request(button.url, query.toString(), post, upload == null ? null : upload.name, upload == null ? null : upload.data);
    }
}
