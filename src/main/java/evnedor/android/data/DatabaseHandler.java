/*
 * Keeps the app's local SQLite store: clips received and sent, the files attached to each sent
 * clip, calendar events linked to clips, pending phone confirmations, uploaded video records,
 * students and their entry/exit records. A single lazily created helper owns the schema, builds it
 * fresh in onCreate and brings older databases up to date through cumulative steps in onUpgrade.
 * Every public operation is synchronized on that one instance, opens the database, runs its
 * statements and closes the database before returning. Statuses and directions are stored as enum
 * ordinals, so reordering those enums changes how existing rows are read.
 */
package evnedor.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import evnedor.android.core.StoredFile;
import evnedor.android.utils.DbUtils;
import evnedor.commons.utils.DateUtils;
import evnedor.commons.utils.ValueComparator;
import evnedor.core.enums.ClipEntradaSaida;
import evnedor.core.enums.ClipStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Callers get the shared instance from getInstance. Because nearly every data method is
 * synchronized on it, two threads never run statements through this helper at the same time.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHandler";

    /**
     * Created on the first getInstance call and reused by every call after that; the Context given
     * later is ignored.
     */
    private static DatabaseHandler instance;

    /* DATABASE */
    private static final int DATABASE_VERSION = 23;
    /**
     * Passed with DATABASE_VERSION to the helper. Raising the version makes the framework call
     * onUpgrade with the old number, so any schema change has to go both into the create strings
     * and into a new step there.
     */
    private static final String DATABASE_NAME = "EvneDor";

    /**
     * Clips received. Rows are keyed by an id that the caller supplies, so the same clip can only
     * be stored once.
     */
    private static final String CLIPS_RECEBIDOS_TABLE_NAME = "ClipsRecebidos";
    /**
     * Declared INTEGER PRIMARY KEY without AUTOINCREMENT. insertClipRecebido always writes
     * obj.getId() itself, so SQLite never picks the value.
     */
    private static final String CLIPS_RECEBIDOS_ID = "ID";
    private static final String CLIPS_RECEBIDOS_DATA_ENTREGA = "DataEntrega";
    private static final String CLIPS_RECEBIDOS_GRUPO = "Grupo";
    private static final String CLIPS_RECEBIDOS_GRUPO_TIPO = "GrupoTipo";
    private static final String CLIPS_RECEBIDOS_GRUPO_NOME = "GrupoNome";
    private static final String CLIPS_RECEBIDOS_CABECALHO_EVENTO = "CabecalhoEvento";
    private static final String CLIPS_RECEBIDOS_EVENTO_DATA = "EventoData";
    private static final String CLIPS_RECEBIDOS_STATUS = "Status";
    private static final String CLIPS_RECEBIDOS_MENSAGEM = "Mensagem";
    private static final String CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS = "EventoLocAddress";
    private static final String CLIPS_RECEBIDOS_ESCOLA_NOME = "EscolaNome";
    private static final String CLIPS_RECEBIDOS_LEMBRETES = "Lembretes";
    private static final String CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA = "HorSemana";
    private static final String CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM = "HorFim";
    /**
     * Set to the insert time by insertClipRecebido. clearOldClips compares it against now minus 15
     * days.
     */
    private static final String CLIPS_RECEBIDOS_CREATION_DATE = "CreationDate";

    /**
     * New columns go last in this string, because ALTER TABLE ADD COLUMN in onUpgrade appends
     * columns at the end. A fresh table and an upgraded one end up with the same column order only
     * when both follow the same order.
     */
    private static final String CLIPS_RECEBIDOS_TABLE_CREATE = "CREATE TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " (" +
            CLIPS_RECEBIDOS_ID + " INTEGER PRIMARY KEY, " +
            " " + CLIPS_RECEBIDOS_DATA_ENTREGA + " INTEGER, " +
            CLIPS_RECEBIDOS_GRUPO + " INTEGER, " +
            CLIPS_RECEBIDOS_GRUPO_TIPO + " INTEGER, " +
            CLIPS_RECEBIDOS_GRUPO_NOME + " TEXT, " +
            CLIPS_RECEBIDOS_CABECALHO_EVENTO + " INTEGER, " +
            CLIPS_RECEBIDOS_EVENTO_DATA + " INTEGER, " +
            CLIPS_RECEBIDOS_STATUS + " INTEGER, " +
            CLIPS_RECEBIDOS_MENSAGEM + " TEXT, " +
            CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS + " TEXT, " +
            CLIPS_RECEBIDOS_ESCOLA_NOME + " TEXT, " +
            CLIPS_RECEBIDOS_LEMBRETES + " INTEGER, " +
            CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA + " INTEGER, " +
            CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM + " INTEGER, " +
            CLIPS_RECEBIDOS_CREATION_DATE + " INTEGER " +
            "); ";

    /**
     * Clips the user has sent. Rows get their id from SQLite on insert, and insertClipEnviado
     * writes that id back into the object.
     */
    private static final String CLIPS_ENVIADOS_TABLE_NAME = "ClipsEnviados";
    private static final String CLIPS_ENVIADOS_ID = "ID";
    private static final String CLIPS_ENVIADOS_TIPO = "Tipo";
    private static final String CLIPS_ENVIADOS_MENSAGEM = "Mensagem";
    private static final String CLIPS_ENVIADOS_DATA = "Data";
    private static final String CLIPS_ENVIADOS_RESPONSAVEL = "Responsavel";
    private static final String CLIPS_ENVIADOS_GRUPO = "Grupo";
    private static final String CLIPS_ENVIADOS_ALUNO = "Aluno";
    private static final String CLIPS_ENVIADOS_FEED_TYPE = "FeedType";
    private static final String CLIPS_ENVIADOS_ARQUIVO = "Arquivo";
    private static final String CLIPS_ENVIADOS_HASH = "Hash";
    private static final String CLIPS_ENVIADOS_GDOC_ID = "GDocId";
    private static final String CLIPS_ENVIADOS_STATUS = "Status";
    private static final String CLIPS_ENVIADOS_MOTIVO = "Motivo";
    /**
     * 0 means the clip's current status still has to be reported, and 1 means it has been handled.
     * listClipsAEnviar selects the 0 rows, the updateClipEnviado family sets the flag back to 1,
     * and updateClipEnviadoStatus and updateClipEnviadoStatusMotivo reset it to 0.
     */
    private static final String CLIPS_ENVIADOS_STATUS_ENVIADO = "StatusEnviado";
    /**
     * Epoch milliseconds written by updateLastSend. insertClipEnviado starts it at 0.
     */
    private static final String CLIPS_ENVIADOS_LAST_SEND = "LastSend";
    private static final String CLIPS_ENVIADOS_TURMAS = "Turmas";
    /**
     * Insert time. clearOldClips deletes sent clips once this is more than 3 days old.
     */
    private static final String CLIPS_ENVIADOS_CREATION_DATE = "CreationDate";
    private static final String CLIPS_ENVIADOS_STORAGE = "Storage";
    private static final String CLIPS_ENVIADOS_RESPONSAVEL_ID = "ResponsavelId";
    private static final String CLIPS_ENVIADOS_CATEGORIA = "Categoria";
    private static final String CLIPS_ENVIADOS_AGRUPAMENTO = "Agrupamento";
    private static final String CLIPS_ENVIADOS_VIMEO_PRIVATE_ID = "VimeoPrivateId";
    private static final String CLIPS_ENVIADOS_TRANSCODE_START = "TranscodeStart";
    private static final String CLIPS_ENVIADOS_TRANSCODE_COUNT = "TranscodeCount";

    /**
     * ResumeUrl and Escola are written as literals with no constant. The Escola column is also
     * added by the version 10 step of onUpgrade.
     */
    private static final String CLIPS_ENVIADOS_TABLE_CREATE = "CREATE TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " (" +
            CLIPS_ENVIADOS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " " + CLIPS_ENVIADOS_TIPO + " INTEGER, " +
            CLIPS_ENVIADOS_MENSAGEM + " TEXT, " +
            CLIPS_ENVIADOS_DATA + " INTEGER, " +
            CLIPS_ENVIADOS_RESPONSAVEL + " INTEGER, " +
            CLIPS_ENVIADOS_GRUPO + " INTEGER, " +
            CLIPS_ENVIADOS_ALUNO + " INTEGER, " +
            CLIPS_ENVIADOS_FEED_TYPE + " INTEGER, " +
            CLIPS_ENVIADOS_ARQUIVO + " TEXT, " +
            CLIPS_ENVIADOS_HASH + " TEXT, " +
            CLIPS_ENVIADOS_GDOC_ID + " TEXT, " +
            CLIPS_ENVIADOS_STATUS + " INTEGER, " +
            CLIPS_ENVIADOS_MOTIVO + " TEXT, " +
            "ResumeUrl" + " TEXT, " +
            CLIPS_ENVIADOS_STATUS_ENVIADO + " INTEGER, " +
            CLIPS_ENVIADOS_LAST_SEND + " INTEGER, " +
            CLIPS_ENVIADOS_TURMAS + " TEXT, " +
            CLIPS_ENVIADOS_CREATION_DATE + " INTEGER, " +
            CLIPS_ENVIADOS_STORAGE + " INTEGER, " +
            "Escola" + " INTEGER, " +
            CLIPS_ENVIADOS_RESPONSAVEL_ID + " INTEGER, " +
            CLIPS_ENVIADOS_CATEGORIA + " INTEGER, " +
            CLIPS_ENVIADOS_AGRUPAMENTO + " INTEGER, " +
            CLIPS_ENVIADOS_VIMEO_PRIVATE_ID + " TEXT, " +
            CLIPS_ENVIADOS_TRANSCODE_START + " INTEGER, " +
            CLIPS_ENVIADOS_TRANSCODE_COUNT + " INTEGER" +
            "); ";

    /**
     * Maps a clip id to the id of the calendar event created for it.
     */
    private static final String CALENDAR_EVENTS_TABLE_NAME = "CalendarEvents";
    private static final String CALENDAR_EVENTS_CLIP = "Clip";
    private static final String CALENDAR_EVENTS_EVENTO = "Evento";

    /**
     * Clip is the primary key, so a clip has at most one event. Inserting a second event for the
     * same clip is rejected by SQLite, and db.insert returns -1.
     */
    private static final String CALENDAR_EVENTS_TABLE_CREATE = "CREATE TABLE " + CALENDAR_EVENTS_TABLE_NAME + " (" +
            CALENDAR_EVENTS_CLIP + " INTEGER PRIMARY KEY, " +
            " " + CALENDAR_EVENTS_EVENTO + " INTEGER " +
            "); ";

    /**
     * One row per file attached to a sent clip. Clip holds the ClipsEnviados id and Indice holds
     * the file's position in the list given to insertClipEnviado.
     */
    private static final String CLIP_ALBUM_TABLE_NAME = "ClipAlbum";
    private static final String CLIP_ALBUM_CLIP = "Clip";
    private static final String CLIP_ALBUM_INDICE = "Indice";
    private static final String CLIP_ALBUM_ARQUIVO = "Arquivo";
    private static final String CLIP_ALBUM_NAME = "Name";
    private static final String CLIP_ALBUM_HASH = "Hash";
    private static final String CLIP_ALBUM_TYPE = "Type";
    private static final String CLIP_ALBUM_GDOC_ID = "GDocId";
    private static final String CLIP_ALBUM_STORAGE = "Storage";
    private static final String CLIP_ALBUM_VIMEO_PRIVATE_ID = "VimeoPrivateId";
    private static final String CLIP_ALBUM_STATUS = "Status";
    private static final String CLIP_ALBUM_TRANSCODE_START = "TranscodeStart";
    private static final String CLIP_ALBUM_TRANSCODE_COUNT = "TranscodeCount";
    private static final String CLIP_ALBUM_STORAGE_SPACE = "StorageSpace";

    /**
     * The composite key (Clip, Indice) is what every updateClipAlbum method uses in its where
     * clause. Each method therefore touches at most one row, and the object passed in must carry
     * both values.
     */
    private static final String CLIP_ALBUM_TABLE_CREATE = "CREATE TABLE " + CLIP_ALBUM_TABLE_NAME + " (" +
            CLIP_ALBUM_CLIP + " INTEGER, " +
            CLIP_ALBUM_INDICE + " INTEGER, " +
            " " + CLIP_ALBUM_ARQUIVO + " TEXT, " +
            CLIP_ALBUM_NAME + " TEXT, " +
            CLIP_ALBUM_HASH + " TEXT, " +
            CLIP_ALBUM_TYPE + " INTEGER, " +
            " " + CLIP_ALBUM_STORAGE + " INTEGER, " +
            CLIP_ALBUM_GDOC_ID + " TEXT, " +
            CLIP_ALBUM_VIMEO_PRIVATE_ID + " TEXT, " +
            CLIP_ALBUM_STATUS + " INTEGER, " +
            CLIP_ALBUM_TRANSCODE_START + " INTEGER, " +
            CLIP_ALBUM_TRANSCODE_COUNT + " INTEGER, " +
            CLIP_ALBUM_STORAGE_SPACE + " INTEGER, " +
            "PRIMARY KEY (" + CLIP_ALBUM_CLIP + ", " + CLIP_ALBUM_INDICE + ")" +
            "); ";

    /**
     * Four tables share one layout. onCreate creates only the base, Beta and RC tables. The Tester
     * table exists only in databases upgraded from version 10 or earlier, and it is dropped again
     * by the version 21 step.
     */
    private static final String CONFIRM_PHONE_NUMBER_TABLE_NAME = "ConfirmPhoneNumber";
    private static final String CONFIRM_PHONE_NUMBER_TESTER_TABLE_NAME = "ConfirmPhoneNumberTester";
    private static final String CONFIRM_PHONE_NUMBER_BETA_TABLE_NAME = "ConfirmPhoneNumberBeta";
    private static final String CONFIRM_PHONE_NUMBER_RC_TABLE_NAME = "ConfirmPhoneNumberRC";
    private static final String CONFIRM_PHONE_NUMBER_CODIGO = "Codigo";
    private static final String CONFIRM_PHONE_NUMBER_PHONE = "Phone";
    private static final String CONFIRM_PHONE_NUMBER_TOKEN = "Token";

    /**
     * Codigo is AUTOINCREMENT, so each table numbers its rows on its own. The same phone inserted
     * into all three tables can end up with a different Codigo in each.
     */
    private static final String CONFIRM_PHONE_NUMBER_TABLE_CREATE = "CREATE TABLE " + CONFIRM_PHONE_NUMBER_TABLE_NAME + " (" +
            CONFIRM_PHONE_NUMBER_CODIGO + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CONFIRM_PHONE_NUMBER_PHONE + " TEXT, " +
            CONFIRM_PHONE_NUMBER_TOKEN + " TEXT " +
            "); ";

    private static final String CONFIRM_PHONE_NUMBER_TESTER_TABLE_CREATE = "CREATE TABLE " + CONFIRM_PHONE_NUMBER_TESTER_TABLE_NAME + " (" +
            CONFIRM_PHONE_NUMBER_CODIGO + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CONFIRM_PHONE_NUMBER_PHONE + " TEXT, " +
            CONFIRM_PHONE_NUMBER_TOKEN + " TEXT " +
            "); ";

    private static final String CONFIRM_PHONE_NUMBER_BETA_TABLE_CREATE = "CREATE TABLE " + CONFIRM_PHONE_NUMBER_BETA_TABLE_NAME + " (" +
            CONFIRM_PHONE_NUMBER_CODIGO + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CONFIRM_PHONE_NUMBER_PHONE + " TEXT, " +
            CONFIRM_PHONE_NUMBER_TOKEN + " TEXT " +
            "); ";

    private static final String CONFIRM_PHONE_NUMBER_RC_TABLE_CREATE = "CREATE TABLE " + CONFIRM_PHONE_NUMBER_RC_TABLE_NAME + " (" +
            CONFIRM_PHONE_NUMBER_CODIGO + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CONFIRM_PHONE_NUMBER_PHONE + " TEXT, " +
            CONFIRM_PHONE_NUMBER_TOKEN + " TEXT " +
            "); ";

    /**
     * Records uploaded videos keyed by content hash. insertVideoController fills it and
     * listVideoController reads it back as StoredFile objects.
     */
    private static final String VIDEO_CONTROLLER_TABLE_NAME = "VideoController";
    private static final String VIDEO_CONTROLLER_HASH = "Hash";
    private static final String VIDEO_CONTROLLER_ID = "ID";
    private static final String VIDEO_CONTROLLER_STORAGE = "Storage";
    private static final String VIDEO_CONTROLLER_VIMEO_PRIVATE_ID = "VimeoPrivateId";

    /**
     * The hash is the primary key, so a second insert of the same hash is rejected instead of
     * duplicating the row.
     */
    private static final String VIDEO_CONTROLLER_TABLE_CREATE = "CREATE TABLE " + VIDEO_CONTROLLER_TABLE_NAME + " (" +
            VIDEO_CONTROLLER_HASH + " TEXT PRIMARY KEY, " +
            VIDEO_CONTROLLER_ID + " TEXT, " +
            VIDEO_CONTROLLER_STORAGE + " INTEGER, " +
            VIDEO_CONTROLLER_VIMEO_PRIVATE_ID + " TEXT" +
            "); ";

    /**
     * Students, replaced in bulk by sincAlunos. Ids come from the incoming list, not from SQLite.
     */
    private static final String ALUNOS_TABLE_NAME = "Alunos";
    private static final String ALUNOS_ID = "Id";
    private static final String ALUNOS_NOME = "Nome";
    private static final String ALUNOS_CARTEIRINHA = "Carteirinha";
    private static final String ALUNOS_FOTO = "Foto";

    /**
     * Carteirinha is nullable and not unique, and it has its own index because insertRegistro
     * looks students up by it. When several students share a value, getAlunoByCarteirinha takes
     * the one with the lowest Id.
     */
    private static final String ALUNOS_TABLE_CREATE = "CREATE TABLE " + ALUNOS_TABLE_NAME + " (" +
            ALUNOS_ID + " INTEGER NOT NULL PRIMARY KEY, " +
            ALUNOS_NOME + " TEXT NOT NULL, " +
            ALUNOS_CARTEIRINHA + " TEXT, " +
            ALUNOS_FOTO + " INTEGER" +
            "); ";

    /**
     * Entry/exit records for students. Sentido holds a ClipEntradaSaida ordinal and Status a
     * RegistroStatus ordinal.
     */
    private static final String REGISTROS_TABLE_NAME = "Registros";
    private static final String REGISTROS_ID = "Id";
    private static final String REGISTROS_ALUNO = "Aluno";
    private static final String REGISTROS_DATA = "Data";
    private static final String REGISTROS_SENTIDO = "Sentido";
    private static final String REGISTROS_STATUS = "Status";

    /**
     * Every column is NOT NULL, so an insert missing any of them fails. insertRegistro supplies
     * all four.
     */
    private static final String REGISTROS_TABLE_CREATE = "CREATE TABLE " + REGISTROS_TABLE_NAME + " (" +
            REGISTROS_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            REGISTROS_ALUNO + " INTEGER NOT NULL, " +
            REGISTROS_DATA + " INTEGER NOT NULL, " +
            REGISTROS_SENTIDO + " INTEGER NOT NULL, " +
            REGISTROS_STATUS + " INTEGER NOT NULL" +
            "); ";

    /**
     * Synchronized so that two threads calling at the same moment cannot each build a helper of
     * their own.
     */
    public static synchronized DatabaseHandler getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHandler(context);

        return instance;
    }

    /**
     * Private, so the only way in is getInstance. No cursor factory is given, and the framework's
     * default is used.
     */
    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CLIPS_RECEBIDOS_TABLE_CREATE);
        db.execSQL(CLIPS_ENVIADOS_TABLE_CREATE);
        db.execSQL(CLIP_ALBUM_TABLE_CREATE);
        db.execSQL(CALENDAR_EVENTS_TABLE_CREATE);
        db.execSQL(CONFIRM_PHONE_NUMBER_TABLE_CREATE);
        db.execSQL(CONFIRM_PHONE_NUMBER_BETA_TABLE_CREATE);
        db.execSQL(CONFIRM_PHONE_NUMBER_RC_TABLE_CREATE);
        db.execSQL(VIDEO_CONTROLLER_TABLE_CREATE);
        db.execSQL(ALUNOS_TABLE_CREATE);
        db.execSQL(REGISTROS_TABLE_CREATE);
        // These indexes serve getLastRegistro (Aluno), listRegistros and setRegistroEnviado
        // (Status, Data) and getAlunoByCarteirinha (Carteirinha). The version 13 step creates the
        // same set.
        db.execSQL("CREATE INDEX Registros_idx_1 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_ALUNO + ");");
        db.execSQL("CREATE INDEX Registros_idx_2 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_STATUS + ");");
        db.execSQL("CREATE INDEX Registros_idx_3 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_DATA + ");");
        db.execSQL("CREATE INDEX Alunos_idx_1 ON " + ALUNOS_TABLE_NAME + "(" + ALUNOS_CARTEIRINHA + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logged at error level so the transition can be seen in the log. The framework runs this
        // method inside one transaction, so an exception in any step rolls the whole upgrade back.
        Log.e("onUpgrade", oldVersion + "=>" + newVersion);
        // The steps are cumulative. Each block runs when the database is at or below that version,
        // so a database at version 6 runs every block in order and one at version 20 runs only the
        // 20, 21 and 22 blocks.
        if (oldVersion <= 6) {
            db.execSQL(CALENDAR_EVENTS_TABLE_CREATE);
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_RECEBIDOS_MENSAGEM + " TEXT ");
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS + " TEXT ");
        }
        if (oldVersion <= 7) {
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_RECEBIDOS_ESCOLA_NOME + " TEXT ");
        }
        if (oldVersion <= 8) {
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_RECEBIDOS_LEMBRETES + " INTEGER ");
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA + " INTEGER ");
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM + " INTEGER ");
        }
        if (oldVersion <= 9) {
            db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_ENVIADOS_TURMAS + " TEXT ");
            db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_ENVIADOS_CREATION_DATE + " INTEGER ");
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_RECEBIDOS_CREATION_DATE + " INTEGER ");
            // Rows that already exist get the upgrade moment as their creation date. clearOldClips
            // then ages them from the upgrade, so they last another 3 (sent) or 15 (received)
            // days.
            db.execSQL("UPDATE " + CLIPS_ENVIADOS_TABLE_NAME +
                    " SET " + CLIPS_ENVIADOS_CREATION_DATE + " = " + DbUtils.getLong(new Date()));
            db.execSQL("UPDATE " + CLIPS_RECEBIDOS_TABLE_NAME +
                    " SET " + CLIPS_RECEBIDOS_CREATION_DATE + " = " + DbUtils.getLong(new Date()));
        }
        if (oldVersion <= 10) {
            db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_ENVIADOS_STORAGE + " INTEGER ");
            db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME +
                    " ADD COLUMN " + "Escola" + " INTEGER ");
            // Besides the base confirmation table, the Tester table is created here, the only
            // place in this class that creates it.
            db.execSQL(CONFIRM_PHONE_NUMBER_TABLE_CREATE);
            db.execSQL(CONFIRM_PHONE_NUMBER_TESTER_TABLE_CREATE);
        }
        if (oldVersion <= 11) {
            db.execSQL(VIDEO_CONTROLLER_TABLE_CREATE);
        }
        // Dropping and recreating discards every pending sent clip. The table comes back with the
        // full current column list, so the steps below that add its columns skip it.
        if (oldVersion <= 12) {
            // Runs for any database at version 12 or below, including one whose ClipsEnviados was
            // created by the earlier steps of this same upgrade.
            db.execSQL("DROP TABLE " + CLIPS_ENVIADOS_TABLE_NAME);
            db.execSQL(CLIPS_ENVIADOS_TABLE_CREATE);
        }
        // Alunos and Registros appear in version 14, together with the same four indexes that
        // onCreate builds.
        if (oldVersion <= 13) {
            db.execSQL(ALUNOS_TABLE_CREATE);
            db.execSQL(REGISTROS_TABLE_CREATE);
            db.execSQL("CREATE INDEX Registros_idx_1 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_ALUNO + ");");
            db.execSQL("CREATE INDEX Registros_idx_2 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_STATUS + ");");
            db.execSQL("CREATE INDEX Registros_idx_3 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_DATA + ");");
            db.execSQL("CREATE INDEX Alunos_idx_1 ON " + ALUNOS_TABLE_NAME + "(" + ALUNOS_CARTEIRINHA + ");");
        }
        // Applies only when ClipsEnviados survived the version 12 step. Example: oldVersion 13
        // keeps its table and gets ResponsavelId here, while oldVersion 10 already has it from the
        // recreate, and adding it again would raise a duplicate column error.
        if (oldVersion <= 14 && oldVersion > 12) {
            db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_ENVIADOS_RESPONSAVEL_ID + " INTEGER ");
        }
        if (oldVersion <= 15 && oldVersion > 12) {
            db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_ENVIADOS_CATEGORIA + " INTEGER ");
        }
        if (oldVersion <= 16 && oldVersion > 12) {
            db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_ENVIADOS_AGRUPAMENTO + " INTEGER ");
        }
        // The same guard applies to ClipsEnviados at version 17. VideoController is cleared
        // whatever the old version, even when the version 11 step has only just created it empty.
        if (oldVersion <= 17) {
            if (oldVersion > 12)
                db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME +
                        " ADD COLUMN " + CLIPS_ENVIADOS_VIMEO_PRIVATE_ID + " TEXT ");
            // The table is emptied before the new column is added, so no row is left without
            // VimeoPrivateId. Created by the version 11 step, it already has the column.
            db.execSQL("DELETE FROM " + VIDEO_CONTROLLER_TABLE_NAME);
            if (oldVersion > 11)
                db.execSQL("ALTER TABLE " + VIDEO_CONTROLLER_TABLE_NAME +
                        " ADD COLUMN " + VIDEO_CONTROLLER_VIMEO_PRIVATE_ID + " TEXT ");
        }
        // Adds both transcode columns together. The > 12 guard keeps them out of a table that the
        // version 12 recreate already built with them.
        if (oldVersion <= 18 && oldVersion > 12) {
            db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_ENVIADOS_TRANSCODE_START + " INTEGER ");
            db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME +
                    " ADD COLUMN " + CLIPS_ENVIADOS_TRANSCODE_COUNT + " INTEGER ");
        }
        // Built with the current column list, StorageSpace included. That is why the version 22
        // step can run into a column that already exists.
        if (oldVersion <= 19) {
            db.execSQL(CLIP_ALBUM_TABLE_CREATE);
        }
        // Any database at version 20 or below loses every sent clip here.
        if (oldVersion <= 20) {
            db.execSQL("DELETE FROM " + CLIPS_ENVIADOS_TABLE_NAME);
        }
        // Example: oldVersion 21 drops Tester and creates Beta and RC, and from then on
        // insertConfirmPhoneNumber fills the base, Beta and RC tables.
        if (oldVersion <= 21) {
            db.execSQL("DROP TABLE " + CONFIRM_PHONE_NUMBER_TESTER_TABLE_NAME);
            db.execSQL(CONFIRM_PHONE_NUMBER_BETA_TABLE_CREATE);
            db.execSQL(CONFIRM_PHONE_NUMBER_RC_TABLE_CREATE);
        }
        if (oldVersion <= 22) {
            // For oldVersion 19 or below, the table built by the version 19 step already has
            // StorageSpace, so this ALTER raises SQLiteException. Catching it and logging a
            // warning lets the rest of the upgrade commit instead of rolling back.
            try {
                db.execSQL("ALTER TABLE " + CLIP_ALBUM_TABLE_NAME +
                        " ADD COLUMN " + CLIP_ALBUM_STORAGE_SPACE + " INTEGER ");
            } catch (SQLiteException e) {
                Log.w(TAG, "Ignorando erro de atualização", e);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "onDowngrade" + " " + oldVersion + " " + newVersion);
    }

    /**
     * Inserts a received clip only if its id is not stored yet. The return value is true for a new
     * row. For a known id it returns false and refreshes obj from the stored row, so local state
     * such as a status set by deleteClipRecebido wins over what the caller passed.
     */
    public synchronized boolean insertClipRecebido(ClipRecebido obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            boolean exists;
            // The id is a long, so concatenating it into the where clause gives a plain number.
            try (Cursor cursor = db.query(CLIPS_RECEBIDOS_TABLE_NAME, null, CLIPS_RECEBIDOS_ID + " = " + obj.getId(), null, null, null, null)) {
                exists = cursor.moveToNext();
                if (exists) {
                    // Called while the cursor is still open and positioned on the single matching
                    // row, which is why this happens inside the inner try.
                    obj.loadFromCursor(cursor);
                }
            }
            if (!exists) {
                ContentValues values = new ContentValues();
                values.put(CLIPS_RECEBIDOS_ID, obj.getId());
                values.put(CLIPS_RECEBIDOS_DATA_ENTREGA, DbUtils.getLong(obj.getDataEntrega()));
                values.put(CLIPS_RECEBIDOS_GRUPO, obj.getGrupo());
                // A null GrupoTipo leaves the column NULL instead of storing an ordinal.
                // getStatus() has no such check, so a null status throws here.
                if (obj.getGrupoTipo() != null) {
                    values.put(CLIPS_RECEBIDOS_GRUPO_TIPO, obj.getGrupoTipo().ordinal());
                }
                values.put(CLIPS_RECEBIDOS_GRUPO_NOME, obj.getGrupoNome());
                values.put(CLIPS_RECEBIDOS_CABECALHO_EVENTO, DbUtils.getInt(obj.isCabecalhoEvento()));
                values.put(CLIPS_RECEBIDOS_EVENTO_DATA, DbUtils.getLong(obj.getEventoData()));
                values.put(CLIPS_RECEBIDOS_STATUS, obj.getStatus().ordinal());
                values.put(CLIPS_RECEBIDOS_MENSAGEM, obj.getMensagem());
                values.put(CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS, obj.getEventoLocAddress());
                values.put(CLIPS_RECEBIDOS_ESCOLA_NOME, obj.getEscolaNome());
                values.put(CLIPS_RECEBIDOS_LEMBRETES, obj.getLembretes());
                values.put(CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA, DbUtils.getLong(obj.getLembreteHorSemana()));
                values.put(CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM, DbUtils.getLong(obj.getLembreteHorFim()));
                // The creation date is always the local insert time, never a value from obj.
                values.put(CLIPS_RECEBIDOS_CREATION_DATE, DbUtils.getLong(new Date()));

                // Inserting Row
                db.insert(CLIPS_RECEBIDOS_TABLE_NAME, null, values);
            }
            return !exists;
        }
    }

    /**
     * Returns null when the id is absent. A clip marked EXCLUIDO is still returned, because the
     * lookup does not filter on status.
     */
    public synchronized ClipRecebido getClipRecebido(long id) {
        try (SQLiteDatabase db = this.getReadableDatabase(); Cursor cursor = db.query(CLIPS_RECEBIDOS_TABLE_NAME, null, CLIPS_RECEBIDOS_ID + " = " + id, null, null, null, null)) {
            if (cursor.moveToNext())
                return new ClipRecebido(cursor);
        }
        return null;
    }

    /**
     * Because getCalendarEvent returns 0 for a missing row, an event id of 0 or less also reads as
     * absent here.
     */
    public boolean existsCalendarEvent(long clip) {
        return getCalendarEvent(clip) > 0;
    }

    /**
     * With a null projection the columns come back in table order (Clip, Evento), so index 1 is
     * the event id. Example: a row (42, 7) for clip 42 returns 7, and an unknown clip returns 0.
     */
    public synchronized long getCalendarEvent(long clip) {
        try (SQLiteDatabase db = this.getReadableDatabase(); Cursor cursor = db.query(CALENDAR_EVENTS_TABLE_NAME, null, CALENDAR_EVENTS_CLIP + " = " + clip, null, null, null, null)) {
            if (cursor.moveToNext())
                return cursor.getLong(1);
        }
        return 0;
    }

    /**
     * The insert is not checked. A clip that already has an event keeps its old row and the new
     * one is dropped, so deleteCalendarEvent must come first when the event changes.
     */
    public synchronized void insertCalendarEvent(long clip, long evento) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put(CALENDAR_EVENTS_CLIP, clip);
            values.put(CALENDAR_EVENTS_EVENTO, evento);

            // Inserting Row
            db.insert(CALENDAR_EVENTS_TABLE_NAME, null, values);
        }
    }

    /**
     * Deleting a clip with no event removes nothing and raises no error.
     */
    public synchronized void deleteCalendarEvent(long clip) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            db.delete(CALENDAR_EVENTS_TABLE_NAME, CALENDAR_EVENTS_CLIP + " = ?", new String[]{clip + ""});
        }
    }

    /**
     * Writes the clip and then its files through the same open database. Each file gets the new
     * clip id and its list position as Indice, so files [a, b, c] become (id, 0), (id, 1), (id,
     * 2). A null list stores the clip with no files.
     */
    public synchronized void insertClipEnviado(ClipEnviado obj, List<ClipAlbum> files) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            // Tipo is stored through getValue(), but FeedType and Status are stored as ordinals.
            // Reading code has to decode each column the matching way.
            values.put(CLIPS_ENVIADOS_TIPO, obj.getTipo().getValue());
            values.put(CLIPS_ENVIADOS_MENSAGEM, obj.getMensagem());
            values.put(CLIPS_ENVIADOS_DATA, DbUtils.getLong(obj.getData()));
            values.put(CLIPS_ENVIADOS_RESPONSAVEL, DbUtils.getInt(obj.isResponsavel()));
            values.put(CLIPS_ENVIADOS_GRUPO, obj.getGrupo());
            values.put(CLIPS_ENVIADOS_ALUNO, obj.getAluno());
            values.put(CLIPS_ENVIADOS_FEED_TYPE, obj.getFeedType().ordinal());
            values.put(CLIPS_ENVIADOS_ARQUIVO, obj.getArquivo());
            values.put(CLIPS_ENVIADOS_HASH, obj.getHash());
            values.put(CLIPS_ENVIADOS_GDOC_ID, obj.getGDocId());
            values.put(CLIPS_ENVIADOS_STATUS, obj.getStatus().ordinal());
            // A new clip starts unreported with no send time, so the next listClipsAEnviar picks
            // it up.
            values.put(CLIPS_ENVIADOS_STATUS_ENVIADO, 0);
            values.put(CLIPS_ENVIADOS_LAST_SEND, 0);
            values.put(CLIPS_ENVIADOS_TURMAS, obj.getTurmas());
            values.put(CLIPS_ENVIADOS_CREATION_DATE, DbUtils.getLong(new Date()));
            values.put(CLIPS_ENVIADOS_STORAGE, obj.getStorage());
            values.put(CLIPS_ENVIADOS_RESPONSAVEL_ID, obj.getResponsavelId());
            values.put(CLIPS_ENVIADOS_CATEGORIA, obj.getCategoria());
            values.put(CLIPS_ENVIADOS_AGRUPAMENTO, obj.getAgrupamento());
            values.put(CLIPS_ENVIADOS_VIMEO_PRIVATE_ID, obj.getVimeoPrivateId());
            values.put(CLIPS_ENVIADOS_TRANSCODE_START, DbUtils.getLong(obj.getTranscodeStart()));
            values.put(CLIPS_ENVIADOS_TRANSCODE_COUNT, obj.getTranscodeCount());

            // Inserting Row
            obj.setId(db.insert(CLIPS_ENVIADOS_TABLE_NAME, null, values));
            // obj already holds the generated id at this point. If the insert failed, db.insert
            // returned -1 and the files would be stored under clip -1.
            if (files != null) {
                for (int i = 0; i < files.size(); i++) {
                    ClipAlbum file = files.get(i);
                    // The ClipAlbum objects in the caller's list are changed in place, so after
                    // the call they hold the keys needed by the updateClipAlbum methods.
                    file.setClip(obj.getId());
                    file.setIndice(i);
                    insertClipAlbum(db, file);
                }
            }
        }
    }

    /**
     * Only called from insertClipEnviado with its open database, so it runs under that method's
     * lock and does not close the database itself.
     */
    private void insertClipAlbum(SQLiteDatabase db, ClipAlbum obj) {
        ContentValues values = new ContentValues();
        values.put(CLIP_ALBUM_CLIP, obj.getClip());
        values.put(CLIP_ALBUM_INDICE, obj.getIndice());
        values.put(CLIP_ALBUM_ARQUIVO, obj.getArquivo());
        values.put(CLIP_ALBUM_NAME, obj.getName());
        values.put(CLIP_ALBUM_HASH, obj.getHash());
        // Type and Status are stored as ordinals. A null type or status throws before the insert.
        values.put(CLIP_ALBUM_TYPE, obj.getType().ordinal());
        values.put(CLIP_ALBUM_STORAGE, obj.getStorage());
        values.put(CLIP_ALBUM_GDOC_ID, obj.getGdocId());
        values.put(CLIP_ALBUM_VIMEO_PRIVATE_ID, obj.getVimeoPrivateId());
        values.put(CLIP_ALBUM_STATUS, obj.getStatus().ordinal());
        values.put(CLIP_ALBUM_TRANSCODE_START, DbUtils.getLong(obj.getTranscodeStart()));
        values.put(CLIP_ALBUM_TRANSCODE_COUNT, obj.getTranscodeCount());
        values.put(CLIP_ALBUM_STORAGE_SPACE, obj.getStorageSpace());

        db.insert(CLIP_ALBUM_TABLE_NAME, null, values);
    }

    /**
     * Used by sincAlunos only for ids that were not in the table when the sync began.
     */
    private void insertAluno(SQLiteDatabase db, Aluno aluno) {
        ContentValues values = new ContentValues();
        values.put(ALUNOS_ID, aluno.getId());
        values.put(ALUNOS_NOME, aluno.getNome());
        values.put(ALUNOS_CARTEIRINHA, aluno.getCarteirinha());
        values.put(ALUNOS_FOTO, aluno.getFoto());

        db.insert(ALUNOS_TABLE_NAME, null, values);
    }

    /**
     * Returns null when no row has this id, for example after clearOldClips or the version 20
     * upgrade step removed it.
     */
    public synchronized ClipEnviado getClipEnviado(long clipid) {
        try (SQLiteDatabase db = this.getReadableDatabase(); Cursor cursor = db.query(CLIPS_ENVIADOS_TABLE_NAME, null, CLIPS_ENVIADOS_ID + " = " + clipid, null, null, null, null)) {
            if (cursor.moveToNext())
                return new ClipEnviado(cursor);
        }
        return null;
    }

    /**
     * Stores d as epoch milliseconds from getTime(). d must not be null, and an unknown id updates
     * nothing.
     */
    public synchronized void updateLastSend(long id, Date d) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {

            // updating row
            db.execSQL("update " + CLIPS_ENVIADOS_TABLE_NAME + " " +
                    " set " + CLIPS_ENVIADOS_LAST_SEND + " = ? " +
                    " where " + CLIPS_ENVIADOS_ID + " = ?", new Object[]{d.getTime(), id});
        }
    }

    /**
     * Returns every clip whose StatusEnviado is 0, oldest id first. An empty table gives an empty
     * list, never null.
     */
    public synchronized List<ClipEnviado> listClipsAEnviar() {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Vector<ClipEnviado> results = new Vector<>();
            try (Cursor cursor = db.query(CLIPS_ENVIADOS_TABLE_NAME, null, CLIPS_ENVIADOS_STATUS_ENVIADO + " = 0", null, null, null, CLIPS_ENVIADOS_ID)) {
                while (cursor.moveToNext()) {
                    results.add(new ClipEnviado(cursor));
                }
            }
            return results;
        }
    }

    /**
     * The update only applies if the row still has the given status. If updateClipEnviadoStatus
     * changed the status in between, the flag stays 0 and the clip is listed again for its new
     * status.
     */
    public synchronized void updateClipEnviadoStatusEnviado(long id, ClipStatus status) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIPS_ENVIADOS_TABLE_NAME + " " +
                    " set " + CLIPS_ENVIADOS_STATUS_ENVIADO + " = 1 " +
                    " where " + CLIPS_ENVIADOS_ID + " = ? " +
                    " and " + CLIPS_ENVIADOS_STATUS + " = ?", new Object[]{id, status.ordinal()});
        }
    }

    /**
     * Unlike the method above, this sets status, reason and the flag to 1 in one step, without
     * checking the current status.
     */
    public synchronized void updateClipEnviado(long id, ClipStatus status, String motivo) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIPS_ENVIADOS_TABLE_NAME + " " +
                    " set " + CLIPS_ENVIADOS_STATUS + " = ?, " +
                    CLIPS_ENVIADOS_MOTIVO + " = ?, " +
                    CLIPS_ENVIADOS_STATUS_ENVIADO + " = 1 " +
                    " where " + CLIPS_ENVIADOS_ID + " = ? ", new Object[]{status.ordinal(), motivo, id});
        }
    }

    /**
     * The id is not among the values, so it only selects the row. An id that is absent updates
     * nothing.
     */
    private void updateAluno(SQLiteDatabase db, Aluno aluno) {
        ContentValues values = new ContentValues();
        values.put(ALUNOS_NOME, aluno.getNome());
        values.put(ALUNOS_CARTEIRINHA, aluno.getCarteirinha());
        values.put(ALUNOS_FOTO, aluno.getFoto());

        // updating row
        db.update(ALUNOS_TABLE_NAME, values, ALUNOS_ID + " = ?",
                new String[]{aluno.getId() + ""});
    }

    /**
     * Selects clips whose status is AGUARDANDO_UPLOAD or AGUARDANDO_PROCESSAMENTO, whatever their
     * StatusEnviado flag, ordered by id.
     */
    public synchronized List<ClipEnviado> listClipEnviadoUploadPendente() {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Vector<ClipEnviado> results = new Vector<>();
            // The ordinals are concatenated into the SQL text, so this filter follows the enum's
            // current order.
            try (Cursor cursor = db.query(CLIPS_ENVIADOS_TABLE_NAME, null, CLIPS_ENVIADOS_STATUS + " = " + ClipStatus.AGUARDANDO_UPLOAD.ordinal() + " or " + CLIPS_ENVIADOS_STATUS + " = " + ClipStatus.AGUARDANDO_PROCESSAMENTO.ordinal(), null, null, null, CLIPS_ENVIADOS_ID)) {
                while (cursor.moveToNext()) {
                    results.add(new ClipEnviado(cursor));
                }
            }
            return results;
        }
    }

    /**
     * Selects received clips that are not EXCLUIDO, are event headers and have an event date after
     * the current moment. Example: an event header dated tomorrow is returned, while one dated an
     * hour ago or one marked deleted is not.
     */
    public synchronized List<ClipRecebido> listClipsParaLembrete() {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Vector<ClipRecebido> results = new Vector<>();
            try (Cursor cursor = db.query(CLIPS_RECEBIDOS_TABLE_NAME, null, CLIPS_RECEBIDOS_STATUS + " != " + ClipStatus.EXCLUIDO.ordinal() + " and " + CLIPS_RECEBIDOS_CABECALHO_EVENTO + " = " + DbUtils.getInt(true) + " and " + CLIPS_RECEBIDOS_EVENTO_DATA + " > " + DbUtils.getLong(DateUtils.now()), null, null, null, CLIPS_RECEBIDOS_ID)) {
                while (cursor.moveToNext()) {
                    results.add(new ClipRecebido(cursor));
                }
            }
            return results;
        }
    }

    /**
     * Setting the flag back to 0 makes the new status due for reporting, so the clip reappears in
     * listClipsAEnviar.
     */
    public synchronized void updateClipEnviadoStatus(ClipEnviado obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIPS_ENVIADOS_TABLE_NAME + " " +
                    " set " + CLIPS_ENVIADOS_STATUS + " = ?, " +
                    CLIPS_ENVIADOS_STATUS_ENVIADO + " = 0 " +
                    " where " + CLIPS_ENVIADOS_ID + " = ?", new Object[]{obj.getStatus().ordinal(), obj.getId()});
        }
    }

    /**
     * Same as updateClipEnviadoStatus, but it also stores obj's reason, which may be null.
     */
    public synchronized void updateClipEnviadoStatusMotivo(ClipEnviado obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIPS_ENVIADOS_TABLE_NAME + " " +
                    " set " + CLIPS_ENVIADOS_STATUS + " = ?, " +
                    CLIPS_ENVIADOS_MOTIVO + " = ?, " +
                    CLIPS_ENVIADOS_STATUS_ENVIADO + " = 0 " +
                    " where " + CLIPS_ENVIADOS_ID + " = ?", new Object[]{obj.getStatus().ordinal(), obj.getMotivo(), obj.getId()});
        }
    }

    /**
     * Changes only the file's status. Clip and Indice must match the values that insertClipEnviado
     * assigned.
     */
    public synchronized void updateClipAlbumStatus(ClipAlbum obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " " +
                    " set " + CLIP_ALBUM_STATUS + " = ? " +
                    " where " + CLIP_ALBUM_CLIP + " = ? " +
                    "   and " + CLIP_ALBUM_INDICE + " = ?", new Object[]{obj.getStatus().ordinal(), obj.getClip(), obj.getIndice()});
        }
    }

    /**
     * Updates status and file path together in one statement, so a reader never sees one changed
     * without the other.
     */
    public synchronized void updateClipAlbumStatusArquivo(ClipAlbum obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " " +
                    " set " + CLIP_ALBUM_STATUS + " = ?, " +
                    "   " + CLIP_ALBUM_ARQUIVO + " = ? " +
                    " where " + CLIP_ALBUM_CLIP + " = ? " +
                    "   and " + CLIP_ALBUM_INDICE + " = ?", new Object[]{obj.getStatus().ordinal(), obj.getArquivo(), obj.getClip(), obj.getIndice()});
        }
    }

    /**
     * Only the hash changes, and status and location stay as they are.
     */
    public synchronized void updateClipAlbumHash(ClipAlbum obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " " +
                    " set " + CLIP_ALBUM_HASH + " = ? " +
                    " where " + CLIP_ALBUM_CLIP + " = ? " +
                    "   and " + CLIP_ALBUM_INDICE + " = ?", new Object[]{obj.getHash(), obj.getClip(), obj.getIndice()});
        }
    }

    /**
     * Stores where the file ended up (GDocId, storage, private video id) together with the new
     * status, but leaves Arquivo alone.
     */
    public synchronized void updateClipAlbumStatusGDocId(ClipAlbum obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " " +
                    " set " + CLIP_ALBUM_STATUS + " = ?, " +
                    CLIP_ALBUM_GDOC_ID + " = ?, " +
                    CLIP_ALBUM_STORAGE + " = ?, " +
                    CLIP_ALBUM_VIMEO_PRIVATE_ID + " = ? " +
                    " where " + CLIP_ALBUM_CLIP + " = ? " +
                    "   and " + CLIP_ALBUM_INDICE + " = ?", new Object[]{obj.getStatus().ordinal(), obj.getGdocId(), obj.getStorage(), obj.getVimeoPrivateId(), obj.getClip(), obj.getIndice()});
        }
    }

    /**
     * Same as updateClipAlbumStatusGDocId, but Arquivo is also replaced in the same statement.
     */
    public synchronized void updateClipAlbumStatusGDocIdArquivo(ClipAlbum obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " " +
                    " set " + CLIP_ALBUM_STATUS + " = ?, " +
                    CLIP_ALBUM_GDOC_ID + " = ?, " +
                    CLIP_ALBUM_STORAGE + " = ?, " +
                    CLIP_ALBUM_VIMEO_PRIVATE_ID + " = ?, " +
                    CLIP_ALBUM_ARQUIVO + " = ? " +
                    " where " + CLIP_ALBUM_CLIP + " = ? " +
                    "   and " + CLIP_ALBUM_INDICE + " = ?", new Object[]{obj.getStatus().ordinal(), obj.getGdocId(), obj.getStorage(), obj.getVimeoPrivateId(), obj.getArquivo(), obj.getClip(), obj.getIndice()});
        }
    }

    /**
     * Stores the remote location without touching the status.
     */
    public synchronized void updateClipAlbumGDocId(ClipAlbum obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " " +
                    " set " + CLIP_ALBUM_GDOC_ID + " = ?, " +
                    CLIP_ALBUM_STORAGE + " = ?, " +
                    CLIP_ALBUM_VIMEO_PRIVATE_ID + " = ? " +
                    " where " + CLIP_ALBUM_CLIP + " = ? " +
                    "   and " + CLIP_ALBUM_INDICE + " = ?", new Object[]{obj.getGdocId(), obj.getStorage(), obj.getVimeoPrivateId(), obj.getClip(), obj.getIndice()});
        }
    }

    /**
     * Writes the transcode start through DbUtils.getLong, the same conversion used when the file
     * was inserted, together with the attempt count.
     */
    public synchronized void updateClipAlbumTranscode(ClipAlbum obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " " +
                    " set " + CLIP_ALBUM_TRANSCODE_START + " = ?, " +
                    CLIP_ALBUM_TRANSCODE_COUNT + " = ? " +
                    " where " + CLIP_ALBUM_CLIP + " = ? " +
                    "   and " + CLIP_ALBUM_INDICE + " = ?", new Object[]{DbUtils.getLong(obj.getTranscodeStart()), obj.getTranscodeCount(), obj.getClip(), obj.getIndice()});
        }
    }

    /**
     * A soft delete. The row is kept and marked EXCLUIDO, so insertClipRecebido still finds the id
     * and will not store the clip again. listClipsParaLembrete leaves it out, and clearOldClips
     * removes it after 15 days.
     */
    public synchronized void deleteClipRecebido(long clipId) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + CLIPS_RECEBIDOS_TABLE_NAME + " " +
                    " set " + CLIPS_RECEBIDOS_STATUS + " = ? " +
                    " where " + CLIPS_RECEBIDOS_ID + " = ?", new Object[]{ClipStatus.EXCLUIDO.ordinal(), clipId});
        }
    }

    /**
     * Both cutoffs count back from now by the CreationDate column. Example: a sent clip created 4
     * days ago is deleted, while a received clip created 4 days ago stays until it is more than 15
     * days old.
     */
    public synchronized void clearOldClips() {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // clear old clips
            db.execSQL("delete from " + CLIPS_ENVIADOS_TABLE_NAME + " " +
                    " where " + CLIPS_ENVIADOS_CREATION_DATE + " < ? ", new Object[]{DbUtils.getLong(DateUtils.addDays(new Date(), -3))});
            // Received rows marked EXCLUIDO are only physically removed here, once they pass the
            // 15 day cutoff.
            db.execSQL("delete from " + CLIPS_RECEBIDOS_TABLE_NAME + " " +
                    " where " + CLIPS_RECEBIDOS_CREATION_DATE + " < ? ", new Object[]{DbUtils.getLong(DateUtils.addDays(new Date(), -15))});
        }
    }

    /**
     * Package-private, used only from this package. Returns the base table's rows ordered by
     * Codigo, which follows insertion order.
     */
    synchronized List<ConfirmPhoneNumber> listConfirmPhoneNumber() {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Vector<ConfirmPhoneNumber> results = new Vector<>();
            try (Cursor cursor = db.query(CONFIRM_PHONE_NUMBER_TABLE_NAME, null, null, null, null, null, CONFIRM_PHONE_NUMBER_CODIGO)) {
                while (cursor.moveToNext()) {
                    results.add(new ConfirmPhoneNumber(cursor));
                }
            }
            return results;
        }
    }

    /**
     * Reads the Beta copy. Its rows and codes are independent of the base table.
     */
    synchronized List<ConfirmPhoneNumber> listConfirmPhoneNumberBeta() {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Vector<ConfirmPhoneNumber> results = new Vector<>();
            try (Cursor cursor = db.query(CONFIRM_PHONE_NUMBER_BETA_TABLE_NAME, null, null, null, null, null, CONFIRM_PHONE_NUMBER_CODIGO)) {
                while (cursor.moveToNext()) {
                    results.add(new ConfirmPhoneNumber(cursor));
                }
            }
            return results;
        }
    }

    /**
     * Reads the RC copy, ordered by its own Codigo.
     */
    synchronized List<ConfirmPhoneNumber> listConfirmPhoneNumberRC() {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Vector<ConfirmPhoneNumber> results = new Vector<>();
            try (Cursor cursor = db.query(CONFIRM_PHONE_NUMBER_RC_TABLE_NAME, null, null, null, null, null, CONFIRM_PHONE_NUMBER_CODIGO)) {
                while (cursor.moveToNext()) {
                    results.add(new ConfirmPhoneNumber(cursor));
                }
            }
            return results;
        }
    }

    /**
     * Deletes only from the base table. The copies of the same phone in Beta and RC stay until
     * their own delete methods are called with their own codes.
     */
    synchronized void deleteConfirmPhoneNumber(long codigo) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            db.execSQL("delete from " + CONFIRM_PHONE_NUMBER_TABLE_NAME + " where " + CONFIRM_PHONE_NUMBER_CODIGO + " = ?", new Object[]{codigo});
        }
    }

    /**
     * The code must come from listConfirmPhoneNumberBeta, because Beta numbers its rows
     * separately.
     */
    synchronized void deleteConfirmPhoneNumberBeta(long codigo) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            db.execSQL("delete from " + CONFIRM_PHONE_NUMBER_BETA_TABLE_NAME + " where " + CONFIRM_PHONE_NUMBER_CODIGO + " = ?", new Object[]{codigo});
        }
    }

    /**
     * The code must come from listConfirmPhoneNumberRC, for the same reason.
     */
    synchronized void deleteConfirmPhoneNumberRC(long codigo) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            db.execSQL("delete from " + CONFIRM_PHONE_NUMBER_RC_TABLE_NAME + " where " + CONFIRM_PHONE_NUMBER_CODIGO + " = ?", new Object[]{codigo});
        }
    }

    /**
     * One ContentValues is reused for the three inserts, and each table assigns its own Codigo.
     * The three lists can each be worked through and deleted independently.
     */
    public synchronized void insertConfirmPhoneNumber(ConfirmPhoneNumber obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put(CONFIRM_PHONE_NUMBER_PHONE, obj.getPhone());
            values.put(CONFIRM_PHONE_NUMBER_TOKEN, obj.getToken());

            // Inserting Row
            db.insert(CONFIRM_PHONE_NUMBER_TABLE_NAME, null, values);
            db.insert(CONFIRM_PHONE_NUMBER_BETA_TABLE_NAME, null, values);
            db.insert(CONFIRM_PHONE_NUMBER_RC_TABLE_NAME, null, values);
        }
    }

    /**
     * A hash that is not stored deletes nothing.
     */
    public synchronized void deleteVideoController(String hash) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            db.execSQL("delete from " + VIDEO_CONTROLLER_TABLE_NAME + " where " + VIDEO_CONTROLLER_HASH + " = ?", new Object[]{hash});
        }
    }

    /**
     * A row for a hash that is already stored is not replaced. Any exception while opening the
     * database or inserting is printed and swallowed, so callers are never told the write failed.
     */
    public synchronized void insertVideoController(StoredFile obj) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put(VIDEO_CONTROLLER_HASH, obj.getHash());
            values.put(VIDEO_CONTROLLER_ID, obj.getGDocId());
            values.put(VIDEO_CONTROLLER_STORAGE, obj.getStorage());
            values.put(VIDEO_CONTROLLER_VIMEO_PRIVATE_ID, obj.getVimeoPrivateId());

            // Inserting Row
            db.insert(VIDEO_CONTROLLER_TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a tap of a student card. It returns the new record with its student, or null when no
     * student has this card or anything throws.
     */
    public synchronized RegistroWithAluno insertRegistro(String carteirinha) {
        try {
            try (SQLiteDatabase db = this.getWritableDatabase()) {

                // The student lookup, the last-record lookup, the insert and the read-back all use
                // this one open database.
                Aluno aluno = getAlunoByCarteirinha(db, carteirinha);
                if (aluno != null) {
                    // The first record of a day is always an entry. Later ones that day alternate.
                    // Example: last record today was ENTRADA, so this one is SAIDA. If the last
                    // record was from yesterday, this one is ENTRADA whatever it was.
                    ClipEntradaSaida sentido = ClipEntradaSaida.ENTRADA;
                    Registro lastRegistro = getLastRegistro(db, aluno.getId());
                    if (lastRegistro != null) {
                        if (DateUtils.isSameDay(new Date(), lastRegistro.getData())) {
                            if (lastRegistro.getSentido() == ClipEntradaSaida.ENTRADA)
                                sentido = ClipEntradaSaida.SAIDA;
                            else
                                sentido = ClipEntradaSaida.ENTRADA;
                        }
                    }

                    ContentValues values = new ContentValues();
                    values.put(REGISTROS_ALUNO, aluno.getId());
                    // The time stored is the same moment used to choose the direction, give or
                    // take milliseconds.
                    values.put(REGISTROS_DATA, DbUtils.getLong(new Date()));
                    values.put(REGISTROS_SENTIDO, sentido.ordinal());
                    values.put(REGISTROS_STATUS, RegistroStatus.A_ENVIAR.ordinal());

                    // Inserting Row
                    long id = db.insert(REGISTROS_TABLE_NAME, null, values);

                    // Reading the row back returns the generated id and the stored values. If the
                    // insert failed, id is -1 and nothing is found, so null is returned.
                    Registro registro = getRegistro(db, id);
                    if (registro != null)
                        return new RegistroWithAluno(registro, aluno);
                }

            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so a failed write looks the same to the caller as
            // an unknown card.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sorting by Data descending puts the newest record in the first row. A student with no
     * records gives null.
     */
    private Registro getLastRegistro(SQLiteDatabase db, long aluno) {
        try (Cursor cursor = db.query(REGISTROS_TABLE_NAME, null, REGISTROS_ALUNO + " = ?", new String[]{aluno + ""}, null, null, REGISTROS_DATA + " desc")) {
            if (cursor.moveToNext())
                return new Registro(cursor);
        }
        return null;
    }

    /**
     * Looks the record up by its generated id and returns null when it is absent.
     */
    private Registro getRegistro(SQLiteDatabase db, long id) {
        try (Cursor cursor = db.query(REGISTROS_TABLE_NAME, null, REGISTROS_ID + " = ?", new String[]{id + ""}, null, null, null)) {
            if (cursor.moveToNext())
                return new Registro(cursor);
        }
        return null;
    }

    /**
     * With a null carteirinha the string concatenation gives the text "null", so the query looks
     * for that literal value. When several students share a card, the lowest Id wins.
     */
    private Aluno getAlunoByCarteirinha(SQLiteDatabase db, String carteirinha) {
        try (Cursor cursor = db.query(ALUNOS_TABLE_NAME, null, ALUNOS_CARTEIRINHA + " = ?", new String[]{carteirinha + ""}, null, null, ALUNOS_ID)) {
            if (cursor.moveToNext())
                return new Aluno(cursor);
        }
        return null;
    }

    /**
     * Package-private. Returns every stored video record ordered by hash.
     */
    synchronized List<StoredFile> listVideoController() {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Vector<StoredFile> results = new Vector<>();
            try (Cursor cursor = db.query(VIDEO_CONTROLLER_TABLE_NAME, null, null, null, null, null, VIDEO_CONTROLLER_HASH)) {
                while (cursor.moveToNext()) {
                    results.add(new StoredFile(cursor));
                }
            }
            return results;
        }
    }

    /**
     * Files come back in Indice order, the same order as the list given to insertClipEnviado. A
     * clip with no files gives an empty list.
     */
    public synchronized List<ClipAlbum> listAlbum(long clip) {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Vector<ClipAlbum> results = new Vector<>();
            try (Cursor cursor = db.query(CLIP_ALBUM_TABLE_NAME, null, CLIP_ALBUM_CLIP + " = ?", new String[]{Long.toString(clip)}, null, null, CLIP_ALBUM_INDICE)) {
                while (cursor.moveToNext()) {
                    results.add(new ClipAlbum(cursor));
                }
            }
            return results;
        }
    }

    /**
     * Package-private. Returns only records still to be sent, oldest first. Sent records are left
     * out even before setRegistroEnviado prunes them.
     */
    synchronized List<Registro> listRegistros() {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Vector<Registro> results = new Vector<>();
            try (Cursor cursor = db.query(REGISTROS_TABLE_NAME, null, REGISTROS_STATUS + " = ?", new String[]{RegistroStatus.A_ENVIAR.ordinal() + ""}, null, null, REGISTROS_DATA)) {
                while (cursor.moveToNext()) {
                    results.add(new Registro(cursor));
                }
            }
            return results;
        }
    }

    /**
     * Rows whose Foto is 0 are skipped, and so are NULL ones, because NULL <> 0 is not true in
     * SQL. The returned values are ordered by student id.
     */
    public synchronized List<Long> listFotosAlunos() {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            ArrayList<Long> fotos = new ArrayList<>();
            try (Cursor cursor = db.query(ALUNOS_TABLE_NAME, new String[]{ALUNOS_FOTO}, ALUNOS_FOTO + " <> 0", null, null, null, ALUNOS_ID)) {
                while (cursor.moveToNext()) {
                    fotos.add(cursor.getLong(0));
                }
            }
            return fotos;
        }
    }

    /**
     * Marks one record as sent, then prunes sent records older than 3 days. Records still to be
     * sent are never pruned here, however old.
     */
    public synchronized void setRegistroEnviado(long id) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // updating row
            db.execSQL("update " + REGISTROS_TABLE_NAME + " " +
                    " set " + REGISTROS_STATUS + " = ? " +
                    " where " + REGISTROS_ID + " = ?", new Object[]{RegistroStatus.ENVIADO.ordinal(), id});

            // clear old registros
            long d = DbUtils.getLong(DateUtils.addDays(new Date(), -3));
            // Because the pruning runs on every call, it does not depend on the record just
            // marked. Any sent record past the cutoff goes.
            db.execSQL("delete from " + REGISTROS_TABLE_NAME + " " +
                    " where " + REGISTROS_STATUS + " = ? and " + REGISTROS_DATA + " < ? ", new Object[]{RegistroStatus.ENVIADO.ordinal(), d});

        }
    }

    /**
     * Makes the Alunos table match the given list. Existing ids are updated, new ones inserted,
     * and ids missing from the list are deleted. An empty list therefore removes every student.
     */
    public synchronized void sincAlunos(List<Aluno> alunos) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {

            // This snapshot is taken before any change, so it shows which rows to update and which
            // ids existed before the sync.
            ArrayList<Long> alunosOld = listAlunos(db);
            for (Aluno aluno : alunos) {
                // The snapshot is not updated after an insert, so each incoming id is judged only
                // against the ids present before the call.
                if (alunosOld.contains(aluno.getId())) {
                    updateAluno(db, aluno);
                } else {
                    insertAluno(db, aluno);
                }
            }

            // Runs after the inserts and updates, removing only ids from the snapshot that the
            // incoming list lacks.
            removeOlds(db, alunosOld, alunos);
        }
    }

    /**
     * For each old id, it scans the whole incoming list, so the cost grows with old count times
     * new count.
     */
    private void removeOlds(SQLiteDatabase db, ArrayList<Long> alunosOld, List<Aluno> alunos) {
        for (Long id : alunosOld) {
            if (!contains(alunos, id, alunoComparator)) {
                db.delete(ALUNOS_TABLE_NAME, ALUNOS_ID + " = ?", new String[]{id + ""});
            }
        }
    }

    /**
     * Linear scan that returns on the first element the comparator matches, and false for an empty
     * list.
     */
    private static <T, V> boolean contains(List<? extends T> list, V value, ValueComparator<T, V> comparator) {

        for (T i : list) {
            if (comparator.equals(i, value))
                return true;
        }
        return false;
    }

    /**
     * One comparator per handler, used by removeOlds to match a student against an id.
     */
    private final AlunoComparator alunoComparator = new AlunoComparator();

    static class AlunoComparator implements ValueComparator<Aluno, Long> {
        @Override
        public boolean equals(Aluno obj, Long value) {
            // Compares the student's id with the Long being searched for.
            return obj.getId() == value;
        }
    }

    /**
     * Reads just the Id column, so column 0 of each row is the id. Returns ids in ascending order
     * and an empty list when there are no students.
     */
    private ArrayList<Long> listAlunos(SQLiteDatabase db) {
        ArrayList<Long> ids = new ArrayList<>();

        try (Cursor cursor = db.query(ALUNOS_TABLE_NAME, new String[]{ALUNOS_ID}, null, null, null, null, ALUNOS_ID)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }

        return ids;
    }

}
