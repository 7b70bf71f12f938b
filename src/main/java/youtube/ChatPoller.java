/*
 * Polls the chosen live chat on a daemon thread and hands every fetched message to each registered
 * listener, on that thread. Each pass reads liveChatId, asks for the next page with the stored
 * page token, then sleeps for the server's interval, or one second without one. After every pass,
 * including passes with no chat chosen or a failed call, it records when the pass began and wakes
 * awaitPoll. This lets other threads wait for a poll that started after a given moment.
 */
package youtube;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** ライブチャットをバックグラウンドでポーリングし、届いたメッセージをリスナーへ渡す。 */
public class ChatPoller {
  private static final Logger log = LoggerFactory.getLogger("DEFAULT");
  /** チャット未選択時や、サーバーが間隔を返さなかった時の待ち時間(ms). */
  private static final long IDLE_MILLIS = 1000;

  private final YouTube youtube;
  /**
   * Copy-on-write, so listeners can be added while the poller thread is iterating over them.
   */
  private final List<Consumer<LiveChatMessage>> listeners = new CopyOnWriteArrayList<>();
  /**
   * Volatile, so a new ID set from another thread is seen at the start of the next pass.
   */
  private volatile String liveChatId;
  private volatile boolean running;
  /** 最後に完了したポーリングの開始時刻(ms). */
  private long lastPollStart;

  public ChatPoller(YouTube youtube) {
    this.youtube = youtube;
  }

  /** デーモンスレッドでポーリングを開始する。 */
  public void start() {
    running = true;
    // Each call starts its own thread; as a daemon it does not keep the JVM alive.
    Thread thread = new Thread(this::run, "ChatPoller");
    thread.setDaemon(true);
    thread.start();
  }

  public void shutdown() {
    // The loop sees this only after its current sleep ends.
    running = false;
  }

  /** 読むチャットを選ぶ。別のIDならそのチャットを最初から読む。 */
  public void setLiveChatId(String liveChatId) {
    this.liveChatId = liveChatId;
  }

  public void addArrivedListner(Consumer<LiveChatMessage> listener) {
    listeners.add(listener);
  }

  /**
   * 指定時刻以降に始まったポーリングが完了するまで待つ.
   *
   * @param sinceMillis この時刻以降に始まったポーリングを待つ
   * @param timeoutMillis 最大待ち時間
   */
  public synchronized void awaitPoll(long sinceMillis, long timeoutMillis)
      throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    // Checks again after every wake, because a notify from a pass that began before sinceMillis
    // does not end the wait. A timeout returns without an exception. Since now < end here, wait
    // never gets 0, which would wait with no limit.
    for (long now = System.currentTimeMillis(); lastPollStart < sinceMillis && now < end;
        now = System.currentTimeMillis()) {
      wait(end - now);
    }
  }

  private void run() {
    String currentId = null;
    String pageToken = null;
    while (running) {
      long start = System.currentTimeMillis();
      long interval = IDLE_MILLIS;
      String id = liveChatId;
      // A new ID drops the page token, so the first request for it starts from the chat's first
      // page.
      if (id != null && !id.equals(currentId)) {
        currentId = id;
        pageToken = null;
      }
      if (id != null) {
        try {
          LiveChatMessageListResponse res = youtube.liveChatMessages()
              .list(id, List.of("snippet", "authorDetails")).setPageToken(pageToken).execute();
          // The next pass sends this token and continues after this page.
          pageToken = res.getNextPageToken();
          if (res.getPollingIntervalMillis() != null) {
            interval = res.getPollingIntervalMillis();
          }
          if (res.getItems() != null) {
            for (LiveChatMessage message : res.getItems()) {
              listeners.forEach(l -> l.accept(message));
            }
          }
        } catch (IOException | RuntimeException e) {
          // The pass still counts as done, and the old token is kept, so the same page is asked
          // for again.
          log.error("live chat polling error.", e);
        }
      }
      synchronized (this) {
        // Written under the same lock that awaitPoll reads it with, so no volatile is needed.
        lastPollStart = start;
        notifyAll();
      }
      try {
        Thread.sleep(interval);
      } catch (InterruptedException e) {
        // An interrupt during the sleep ends the thread at once.
        return;
      }
    }
  }
}
