/*
 * Collects chat messages published inside a vote window and passes them to onVoteClosed on the
 * JavaFX thread. The constructor registers collect as a ChatPoller listener. open starts a fresh
 * list and window, and close pulls the window's end back to the close moment. Then, on a daemon
 * thread, it waits for a poll that began after that moment before handing the list on.
 */
package youtube;

import com.google.api.services.youtube.model.LiveChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;

/** 投票の受付期間を管理し、期間内に投稿されたチャットを集める。 */
public abstract class VoteManager {
  /** 締め切り後、締め切りまでの投稿を取り込むポーリングを待つ最大時間(ms). 集計アニメーションは12秒. */
  private static final long LATE_POLL_MILLIS = 10_000;

  private final ChatPoller poller;
  private volatile List<LiveChatMessage> messages = Collections.synchronizedList(new ArrayList<>());
  private volatile boolean isOpen;
  private volatile long openedAt;
  private volatile long closesAt;

  public VoteManager(ChatPoller poller) {
    this.poller = poller;
    poller.addArrivedListner(this::collect);
  }

  /**
   * 集計結果を受け取る。JavaFXスレッドで一回の投票につき一回だけ呼ばれる.
   *
   * @param chatMessages 受付期間に投稿されたメッセージ(synchronizedList)
   */
  public abstract void onVoteClosed(List<LiveChatMessage> chatMessages);

  /** 投票を開始する。 */
  public void open(int seconds) {
    messages = Collections.synchronizedList(new ArrayList<>());
    openedAt = System.currentTimeMillis();
    closesAt = openedAt + seconds * 1000L;
    isOpen = true;
  }

  /** 投票を締め切る。締め切りまでの投稿が届いてからonVoteClosedを呼ぶ。 */
  public synchronized void close() {
    if (!isOpen) {
      return;
    }
    isOpen = false;
    // Closing early moves the end back to now; closing late keeps the scheduled end, e.g. a 30 s
    // vote closed at 35 s still ends at 30 s.
    long closedAt = Math.min(System.currentTimeMillis(), closesAt);
    closesAt = closedAt;
    List<LiveChatMessage> result = messages;
    Thread waiter = new Thread(() -> {
      try {
        // A poll begun after closedAt fetches what was posted up to the end. After a timeout or an
        // interrupt the result is still delivered.
        poller.awaitPoll(closedAt + 1, LATE_POLL_MILLIS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // 待ち時間の後に届いたものが集計中の結果に入らないよう、結果のリストを切り離す
      messages = Collections.synchronizedList(new ArrayList<>());
      Platform.runLater(() -> onVoteClosed(result));
    }, "VoteManager");
    waiter.setDaemon(true);
    waiter.start();
  }

  private void collect(LiveChatMessage message) {
    long published = message.getSnippet().getPublishedAt().getValue();
    // Both ends are inclusive, and publishedAt is used rather than arrival time, so messages
    // fetched after the close still count.
    if (published >= openedAt && published <= closesAt) {
      messages.add(message);
    }
  }
}
