/*
 * Turns gestures on the page flipper into viewer actions. A double tap toggles a 3x zoom centered
 * on the tap. A single tap follows an anchor's page jump or link, or else turns the page from a
 * 100-pixel edge zone, and on the last page it shows the end dialog. While viewer.inputLocked is
 * set, the boolean callbacks other than onSingleTapUp return true to consume the event, and the
 * void ones do nothing. Book state, positions and page counts come from the static DotBookStore,
 * and page changes go through viewer.showPage.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import jp.co.a.bookformat.DotBookStore;

final class ViewerGestureListener extends GestureDetector.SimpleOnGestureListener {
    final LaplaceViewer viewer;

    /*package*/ ViewerGestureListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final boolean onDoubleTap(final MotionEvent e) {
        // Stays true when input is locked, so a locked double tap is consumed without zooming.
        boolean result = true;

        // The loop acts as a breakable block: its body always ends in break, so it runs at most
        // once, and not at all while locked.
        while (!viewer.inputLocked) {
            LaplaceViewer.log.verbose("DoubleTap!!");
            if (viewer.touchEnabled) {
                // 2度タップで倍率をかける
                float zoom;
                // Re-read on each double tap so the zoom applies to the page currently shown.
                viewer.currentPage = (BookView) viewer.viewFlipper.getCurrentView();
                viewer.zoomMode = !viewer.zoomMode;
                if (viewer.zoomMode) {
                    zoom = 3f;
                } else {
                    zoom = 1f;
                }
                // flipPending becomes true only when the zoom returns to 1x: the first double tap
                // sets 3x with it false, and the second restores 1x with it true.
                viewer.flipPending = !(viewer.zoomMode);
                LaplaceViewer.resetTouchMode(viewer);
                final float centerX = e.getX();
                final float centerY = e.getY();
                viewer.currentPage.changeScaleAndPosAndRedraw(centerX, centerY, zoom);
                viewer.zoomRatio = zoom;
            }
            // When unlocked, the superclass's result is returned, whether or not touch is enabled.
            result = super.onDoubleTap(e);
            break;
        }
        return result;
    }

    @Override
    public final boolean onDoubleTapEvent(final MotionEvent e) {
        // Returning true while locked consumes the event so it is not handled further.
        return viewer.inputLocked ? true : super.onDoubleTapEvent(e);
    }

    @Override
    public final boolean onDown(final MotionEvent e) {
        return viewer.inputLocked ? true : super.onDown(e);
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2,
            final float velocityX, final float velocityY) {
        return viewer.inputLocked ? true : super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public final void onLongPress(final MotionEvent e) {
        if (!viewer.inputLocked) super.onLongPress(e);
    }

    @Override
    public final boolean onScroll(final MotionEvent e1, final MotionEvent e2,
            final float distanceX, final float distanceY) {
        return viewer.inputLocked ? true : super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public final void onShowPress(final MotionEvent e) {
        if (!viewer.inputLocked) super.onShowPress(e);
    }

    @Override
    public final boolean onSingleTapConfirmed(final MotionEvent e) {
        boolean result = true;

        while (!viewer.inputLocked) {
            LaplaceViewer.log.verbose("onSingleTapConfirmed :" + e);

            // アンカー位置かを判定する
            final int x = (int)e.getX(), y = (int)e.getY();
            final Point pt = new Point(x, y);
            // Anchors and page turning both require a loaded legacyBook; without one, only the
            // superclass handler runs.
            if (DotBookStore.legacyBook != null) {
                if (DotBookStore.legacyBook.findAnchor(pt, DotBookStore.getPagePosition()) != null) {
                // アンカー位置だった場合はアンカーに対応した処理を行う
                    // juputページを問い合わせる
                    int jumpPage = DotBookStore.legacyBook.getJumpTarget();
                    LaplaceViewer.log.debug("jump page [" + jumpPage + "]");
                    // Non-negative targets are page indexes; the current position is pushed onto
                    // the access history before jumping.
                    if (jumpPage >= 0) {
                        // juputページにジャンプする
                        DotBookStore.pushAccessHistory(
                            DotBookStore.getPosition());
                        viewer.showPage(jumpPage);
                        result = super.onSingleTapConfirmed(e);
                        break;
                    } else if (jumpPage == -3) {
                        // -3 returns to the start page; if showStartPage reports false, the tap
                        // falls through to the paging logic below.
                        LaplaceViewer.log.debug("back to link.");
                        if (viewer.showStartPage()) {
                            result = super.onSingleTapConfirmed(e);
                            break;
                        }
                    } else {
                        // juputページが設定されていない場合は、リンク情報を問い合わせる
                        String linkUrl = DotBookStore.legacyBook.getLinkUrl();
                        // Only URLs starting with "http" (which also matches "https") or "mailto"
                        // are opened; other schemes or a null URL fall through to paging.
                        if (linkUrl != null) {
                            // リンクがあった場合は処理を行う(http、mailto のみ)
                            if (linkUrl.indexOf("http") == 0) {
                                Uri uri = Uri.parse(linkUrl);
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                viewer.startActivity(it);
                                result = super.onSingleTapConfirmed(e);
                                break;
                            } else if (linkUrl.indexOf("mailto") == 0) {
                                Uri uri = Uri.parse(linkUrl);
                                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                                viewer.startActivity(it);
                                result = super.onSingleTapConfirmed(e);
                                break;
                            }

                        }
                    }
                } else {
                    LaplaceViewer.log.debug("not anchor position.");
                }


                // Paging is disabled in zoom mode, so a zoomed page never turns on a tap.
                if (!viewer.zoomMode) {
                    int pageNumber = DotBookStore.getPagePosition();
                    if (pageNumber >= 0) {
                        // ページ送り、戻し
                        if (DotBookStore.isVerticalMode()) {
                            // Vertical books mirror the zones: the left 100 pixels go to the next
                            // page and the right 100 pixels to the previous one. E.g. with
                            // screenWidth 800, x = 50 turns forward, x = 750 turns back, and x =
                            // 400 sets result false.
                            if (x < 100) {
                                if (pageNumber < DotBookStore.getPageCount() - 1) {
                                    // 次ページへ
                                    LaplaceViewer.resetFlipSteps(viewer);
                                    // A page turn breaks out before the superclass call, so it
                                    // returns true.
                                    viewer.showPage(DotBookStore.getPagePosition() + 1);
                                    break;
                                }
                            } else if (x > DotBookStore.screenWidth  - 100) {
                                if (pageNumber > 0) {
                                    // 前ページへ
                                    LaplaceViewer.resetFlipSteps(viewer);
                                    viewer.showPage(DotBookStore.getPagePosition() - 1);
                                    break;
                                } else {
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        } else {
                            if (x > DotBookStore.screenWidth - 100) {
                                if (pageNumber < DotBookStore.getPageCount() - 1) {
                                    // 次ページへ
                                    LaplaceViewer.resetFlipSteps(viewer);
                                    viewer.showPage(DotBookStore.getPagePosition() + 1);
                                    break;
                                }
                            } else if (x < 100) {
                                if (pageNumber > 0) {
                                    // 前ページへ
                                    LaplaceViewer.resetFlipSteps(viewer);
                                    viewer.showPage(DotBookStore.getPagePosition() - 1);
                                    break;
                                } else {
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        }
                    } else {
                        // A negative page position sets result false, which also rules out the end
                        // dialog.
                        result = false;
                    }
                    // 最終ページで次ページ側をタップした場合
                    if (pageNumber == DotBookStore.getPageCount() - 1) {
                        // result is still true here only after a next-page tap on the last page,
                        // including in a one-page book, so only that tap opens the end dialog.
                        if (result) {
                            viewer.showEndDialog();
                        }
                    }
                }
            }
            // The superclass value replaces result here, so the false values above only decide
            // whether the end dialog is shown.
            result = super.onSingleTapConfirmed(e);
            break;
        }
        return result;
    }

    @Override
    public final boolean onSingleTapUp(final MotionEvent e) {
        LaplaceViewer.log.verbose("onSingleTapUp :" + e);
        return super.onSingleTapUp(e);
    }

}
