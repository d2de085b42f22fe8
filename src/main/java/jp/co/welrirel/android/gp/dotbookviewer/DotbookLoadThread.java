/*
 * Loads the book on a worker thread and reports progress to the UI. It optionally copies the
 * stream to a file, loads the book, restores or saves a writing direction for each book, and loads
 * fonts according to the exact StateHolder flag class. It then lays out the book and turns the
 * start bookmark into a page index in viewer.savedPosition. It coordinates with the UI only
 * through handler messages and the viewer's dialogDone and fontAccepted fields, blocking in 500 ms
 * polls while it waits for an answer. When loadData is false, it only re-lays out the book and
 * maps the old savedPosition to a page.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import jp.co.talrolor.viewer.state.StateHolder;
import jp.co.talrolor.viewer.state.flags.AltOffFlags;
import jp.co.talrolor.viewer.state.flags.AltOnFlags;
import jp.co.talrolor.viewer.state.flags.OffFlags;
import jp.co.talrolor.viewer.state.flags.OnFlags;
import jp.co.a.bookformat.DotBookStore;

/**
 * Loads and lays out the book off the UI thread. Progress is sent to handler as a Bundle int
 * "total": 0 at start, 3, 5 or 6 while waiting for a dialog answer, 4 before downloadFont, 2
 * before layout, and the final value from finally.
 */
final class DotbookLoadThread extends Thread {
    final LaplaceViewer viewer;
    Handler handler;
    /**
     * Stage is 1 while run is working and 0 once the finally block has ended; prevTotal holds the
     * last final code that was sent.
     */
    int prevTotal, stage;

    DotbookLoadThread(LaplaceViewer viewer, Handler handler) {
        this.viewer = viewer;
        this.handler = handler;
    }

    /**
     * The progress code goes in the data Bundle under "total", not in message.what.
     */
    private void sendProgress(int what) {
        Message message = this.handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("total", what);
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    @Override
    public final void run() {
        this.stage = 1;
        sendProgress(0);
        // A value of 0 in rdf means continue, and -1 means failure or cancel. total is the final
        // code sent when rdf ends up nonzero.
        int rdf = 0, total = 21;
        int i;
        try {
            if (viewer.loadData) {
                LaplaceViewer.log.debug("get_data");
                // A nonzero result here skips the whole load, and the finally block then reports
                // 21, or 101 if the result is 101.
                rdf = LaplaceViewer.stream2File(viewer, viewer.context);
            }
            if (rdf == 0) {
                LaplaceViewer.log.debug("into if(rde == 0){}");
                String[] fileName = viewer.bookUriString.split("/");
                if (viewer.loadData) {
                    // If loadBook returns false, nothing else runs and rdf stays 0, so the final
                    // code is 20 unless the store is still loading.
                    if (DotBookStore.loadBook()) {
                        // The last two URI path segments joined by an underscore form the per-book
                        // key. Reaching this with fewer than two segments throws, and the catch
                        // turns that into rdf -1. A saved direction wins; otherwise the book's
                        // mode is saved, and it is applied only when legacyBook is set, with
                        // writing mode 1 used in the other case.
                        if (DotBookStore.hasSavedDirection(fileName[fileName.length - 2] + "_" + fileName[fileName.length - 1] + ".kumi_direction")) {
                            DotBookStore.saveWritingMode(DotBookStore.getSavedDirection(fileName[fileName.length - 2] + "_" + fileName[fileName.length - 1] + ".kumi_direction"));
                        } else if (DotBookStore.legacyBook != null) {
                            DotBookStore.saveDirection(fileName[fileName.length - 2] + "_" + fileName[fileName.length - 1] + ".kumi_direction", DotBookStore.readBookMode());
                            DotBookStore.saveWritingMode(DotBookStore.readBookMode());
                        } else {
                            DotBookStore.saveDirection(fileName[fileName.length - 2] + "_" + fileName[fileName.length - 1] + ".kumi_direction", DotBookStore.readBookMode());
                            DotBookStore.saveWritingMode(1);
                        }
                        // Matches the exact class, so a subclass of these flag types matches no
                        // branch. AltOffFlags loads no fonts here.
                        if (StateHolder.state.getClass() == AltOffFlags.class) {
                        } else if (StateHolder.state.getClass() == AltOnFlags.class) {
                            // Fonts are downloaded only when reflow is not already usable.
                            if (!DotBookStore.canUseReflow()) {
                                sendProgress(4);
                                // A negative download result asks the UI for a decision only while
                                // the state is visible; otherwise the thread goes straight on to
                                // loadFonts.
                                if (DotBookStore.downloadFont(viewer.getString(R.string.vj_font_downloadurl)) < 0 && StateHolder.state.isVisible()) {
                                    viewer.dialogDone = false;
                                    sendProgress(5);
                                    // Polls every 500 ms until the UI sets dialogDone. The
                                    // flag is reset before and after, so a stale answer is never
                                    // taken. An interrupt ends the load with rdf -1.
                                    do {
                                        Thread.yield();
                                        sleep(500L);
                                    } while (!viewer.dialogDone);
                                    viewer.dialogDone = false;
                                    // If the state is active after the dialog, rdf becomes -1,
                                    // which skips layout and the fonts.
                                    if (StateHolder.state.isActive()) {
                                        rdf = -1;
                                    }
                                }
                            }
                            if (rdf != -1) {
                                DotBookStore.loadFonts(false);
                            }
                        } else if (StateHolder.state.getClass() == OnFlags.class) {
                            // The user is asked first here (code 3), and the download depends on
                            // the answer.
                            if (!DotBookStore.canUseReflow()) {
                                viewer.dialogDone = false;
                                sendProgress(3);
                                do {
                                    Thread.yield();
                                    sleep(500L);
                                } while (!viewer.dialogDone);
                                viewer.dialogDone = false;
                                // downloadFont is reached only when the user accepted the
                                // dialog.
                                if (viewer.fontAccepted) {
                                    sendProgress(4);
                                    if (DotBookStore.downloadFont(viewer.getString(R.string.vj_font_downloadurl)) < 0 && StateHolder.state.isVisible()) {
                                        viewer.dialogDone = false;
                                        sendProgress(5);
                                        do {
                                            Thread.yield();
                                            sleep(500L);
                                        } while (!viewer.dialogDone);
                                        viewer.dialogDone = false;
                                        if (StateHolder.state.isActive()) {
                                            rdf = -1;
                                        }
                                    }
                                }
                            }
                            if (rdf != -1) {
                                DotBookStore.loadFonts(false);
                            }
                        } else if (StateHolder.state.getClass() == OffFlags.class) {
                            // OffFlags loads fonts with true and shows no dialog.
                            DotBookStore.loadFonts(true);
                        }
                        if (rdf != -1) {
                            // While the store reports that it is loading, layout is skipped and
                            // the finally block reports 101.
                            if (!DotBookStore.isLoading()) {
                                DotBookStore.applyBookSettings();
                                sendProgress(2);
                                // The layout result replaces rdf, so a layout failure code reaches
                                // the finally block.
                                rdf = DotBookStore.layoutBook();
                                DotBookStore.getLastPage(fileName[fileName.length - 2] + "_" + fileName[fileName.length - 1] + ".last_access_page");
                                LaplaceViewer.log.verbose("get AutoBookmark from GCM : " + (viewer.autoBookmark == null ? "--null--" : viewer.autoBookmark));
                                // A null or empty bookmark starts at position 0; otherwise the
                                // parsed position is mapped to a page, and a negative page is
                                // raised to 0.
                                i = DotBookStore.pageFromPosition((viewer.autoBookmark == null || viewer.autoBookmark.equals("")) ? 0L : LaplaceViewer.parseBookmarkString(viewer, viewer.autoBookmark));
                                if (i < 0) {
                                    i = 0;
                                }
                                viewer.savedPosition = i;
                            }
                        } else if (StateHolder.state.isActive()) {
                            viewer.dialogDone = false;
                            sendProgress(6);
                            do {
                                Thread.yield();
                                sleep(500L);
                            } while (!viewer.dialogDone);
                            viewer.dialogDone = false;
                        }
                    }
                } else {
                    LaplaceViewer.log.debug("DataStore.initDotbook() == false");
                    rdf = DotBookStore.layoutBook();
                    // Without loadData, savedPosition is read as a position and replaced by the
                    // page that position maps to.
                    i = DotBookStore.pageFromPosition(viewer.savedPosition);
                    if (i < 0) {
                        i = 0;
                    }
                    viewer.savedPosition = i;
                }
            }
            LaplaceViewer.log.info("loadDotbook rdf=" + rdf);
        } catch (InterruptedException e2) {
            LaplaceViewer.log.error("InterruptedException(" + e2.getMessage() + ")");
            rdf = -1;
        } catch (Exception ex) {
            LaplaceViewer.log.error("Exception(" + ex.getMessage() + ")");
            rdf = -1;
        } finally {
            // While the store is closing, the flags are reset but no final progress is sent.
            if (DotBookStore.isClosing()) {
                DotBookStore.resetFlags();
                this.stage = 0;
            } else if (this.stage == 1) {
                LaplaceViewer.log.verbose("Prev Total = " + this.prevTotal + " : rdf = " + rdf);
                // The final code is 20 on success and 21 otherwise. It becomes 101 when rdf is 101
                // or the store is still loading.
                this.prevTotal = rdf == 0 ? 20 : total;
                if (rdf == 101) {
                    this.prevTotal = 101;
                }
                if (DotBookStore.isLoading()) {
                    this.prevTotal = 101;
                }
                // Flags are reset before the final message goes out, so the UI receives it after
                // the reset.
                DotBookStore.resetFlags();
                sendProgress(this.prevTotal);
                LaplaceViewer.log.verbose("Total = " + this.prevTotal);
                this.stage = 0;
            }
        }
    }
}
