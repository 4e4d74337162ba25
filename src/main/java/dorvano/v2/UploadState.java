package dorvano.v2;

// Состояние загрузки одной карты; хранится через Gson в SharedPreferences.
public class UploadState {

    public enum Status {
        QUEUED,          // ждёт отправки
        SENDING,         // отправляется на сервер
        SERVER_QUEUED,   // в очереди на сервере (position)
        PROCESSING,      // сервер обрабатывает
        DONE,
        NEEDS_DECISION,  // нужно решение пользователя
        NEEDS_LOGIN,     // нужен вход в аккаунт
        NEEDS_UPDATE,    // нужно обновить приложение
        FAILED
    }

    // NORMAL — обычная загрузка; REPLACE/AS_NEW — исход решения пользователя;
    // ENRICH — фоновый догон: не входит в pendingCount, число на сервере ограничено
    public enum Mode { NORMAL, REPLACE, AS_NEW, ENRICH }

    /**
     * Can be null in a record without this field; pendingCount and UploadTexts.status skip null.
     */
    public Status status;
    /**
     * When the stored JSON has no mode, NORMAL stays, because Gson builds the object through the
     * no-arg constructor.
     */
    public Mode mode = Mode.NORMAL;
    public long updatedAt;            // момент последней записи
    public Long replaceTrackId;       // id заменяемой дорожки (mode=REPLACE)
    /**
     * Set by decide() when the existing server upload continues in the chosen mode.
     */
    public boolean decisionPending;
    public String uploadId;           // id загрузки на сервере
    public String idempotencyKey;     // один на каждый старт загрузки
    public String contentSha256;
    public String duplicate;
    public String error;
    public Integer position;          // SERVER_QUEUED: позиция в очереди
    public int pollAfterS;            // пауза между опросами, с
    public long nextAttemptAt;        // время следующей попытки
    public long sentAt;
    public Long draftId;              // черновик на сервере
    public Long trackId;
    public String trackTitle;
    public String url;
    public boolean replaced;          // дорожка заменена
    public String serverContentSha256;
    public boolean auto;              // поставлено автоматически (enqueueAuto)
    public String mapName;
    public String visibility;
    public Integer privacyRadiusM;
}
