/*
 * Handles push messages and token refreshes. A data "cmd" of CLIP_DELETED or CLIP_RECEIVED,
 * compared ignoring case, has its string fields parsed into ids, enums, booleans and dates and
 * passed to the EvneDorClient singleton. Any other message is shown through the client, but only
 * if it carries a notification whose tag, title and body are all non-blank. New tokens are
 * forwarded to the client. Every failure is logged and swallowed, so a bad message is dropped.
 */
package evnedor.android.service;

import android.util.Log;

import evnedor.commons.utils.NumberUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.GrupoTipo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

@SuppressWarnings("NullableProblems")
public class EvneDorFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "EvneDorFirebaseMeSe";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.w(TAG, "onMessageReceived: data=" + message.getData() + ", notification=" + message.getNotification());

        try {
            Map<String, String> data = message.getData();
            // Without data no command can be read, so the message is ignored even if it has a
            // notification.
            if (data == null) {
                return;
            }

            if (StringUtils.equalsIgnoreCase(data.get("cmd"), "CLIP_DELETED")) {
                long clipId = NumberUtils.toLong(data.get("clip.id"));
                EvneDorClient.getInstance().doClipDeleted(this, clipId);

            } else if (StringUtils.equalsIgnoreCase(data.get("cmd"), "CLIP_RECEIVED")) {
                long clipId = NumberUtils.toLong(data.get("clip.id"));
                long envioId = NumberUtils.toLong(data.get("envio.id"));
                long grupoId = NumberUtils.toLong(data.get("grupo.id"));
                // grupo.tipo arrives as a number in text form and is mapped to the enum through
                // GrupoTipo.get.
                GrupoTipo grupoTipo = GrupoTipo.get(NumberUtils.toInt(data.get("grupo.tipo")));
                String grupoNome = data.get("grupo.nome");
                // Boolean.parseBoolean gives true only for "true" in any case; a missing key or
                // any other text gives false.
                boolean cabecalhoEvento = Boolean.parseBoolean(data.get("clip.cabecalho_evento"));
                // Dates arrive as epoch milliseconds in text; see getDate.
                Date eventoData = getDate(data.get("evento.data"));
                ClipStatus clipStatus = ClipStatus.get(NumberUtils.toInt(data.get("clip.status")));
                String clipMensagem = data.get("clip.mensagem");
                String eventoLocAddress = data.get("evento.loc_address");
                String escolaNome = data.get("escola.nome");
                int clipLembretes = NumberUtils.toInt(data.get("clip.lembretes"));
                Date lembreteHorarioSemana = getDate(data.get("lembrete.horario_semana"));
                Date lembreteHorarioFim = getDate(data.get("lembrete.horario_fim"));
                boolean clipLembrete = Boolean.parseBoolean(data.get("clip.lembrete"));

                EvneDorClient.getInstance().doClipReceived(this, clipId, envioId, grupoId, grupoTipo, grupoNome, cabecalhoEvento,
                        eventoData, clipStatus, clipMensagem, eventoLocAddress, escolaNome, clipLembretes, lembreteHorarioSemana, lembreteHorarioFim,
                        clipLembrete);
            } else if (message.getNotification() != null) {
                String tag = message.getNotification().getTag();
                String title = message.getNotification().getTitle();
                String body = message.getNotification().getBody();

                if (StringUtils.isNoneBlank(tag, title, body)) {
                    long clipId = NumberUtils.toLong(data.get("clip.id"));
                    long grupoId = NumberUtils.toLong(data.get("grupo.id"));
                    GrupoTipo grupoTipo = GrupoTipo.get(NumberUtils.toInt(data.get("grupo.tipo")));
                    // This branch reads the date from "clip.data", unlike the "evento.data" key
                    // read for CLIP_RECEIVED.
                    Date eventoData = getDate(data.get("clip.data"));
                    long responsavelId = NumberUtils.toLong(data.get("responsavel.id"));

                    EvneDorClient.getInstance().showNotification(this, tag, title, body, clipId, grupoId, grupoTipo, eventoData, responsavelId);
                }
            }

        } catch (Throwable t) {
            Log.e(TAG, "Falha processando mensagem", t);
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.w(TAG, "onTokenRefresh " + refreshedToken);
        try {
            EvneDorClient.getInstance().sendNewToken(this, refreshedToken);

        } catch (Throwable t) {
            Log.e(TAG, "Falha atualizando token", t);
        }
    }

    private Date getDate(String date) {
        // Values that StringUtils.isZero accepts give null. Anything else goes through
        // Long.parseLong, for example "1000" gives one second after the epoch. Text that is not a
        // number throws NumberFormatException, which the catch in onMessageReceived logs, dropping
        // the whole message.
        return StringUtils.isZero(date) ? null : new Date(Long.parseLong(date));
    }

}
