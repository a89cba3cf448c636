/*
 * Reports that the command idComando was executed at dataExecução, sending both under their tags
 * with the map encoding used by the other messages.
 */
package evnedor.core.net;

import java.util.Date;
import java.util.Map;

public class ConfirmCommandExecuted extends Message {

	private long idComando;
	private Date dataExecução;

	public ConfirmCommandExecuted() {
	}

	public ConfirmCommandExecuted(long idComando, Date dataExecução) {
		this.idComando = idComando;
		this.dataExecução = dataExecução;
	}

	@Override
	public MessageType getType() {
		return MessageType.CONFIRM_COMMAND_EXECUTED;
	}

	public long getIdComando() {
		return idComando;
	}

	public Date getDataExecução() {
		return dataExecução;
	}

	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(MessageTag.TAG_COMANDO_ID, idComando);
		params.put(MessageTag.TAG_DATA_EXECUÇÃO, dataExecução);
	}

	protected void decodeData(Map<MessageTag, Object> params) {
		// The value is cast to Long and unboxed, so a missing tag throws NullPointerException and
		// an Integer value throws ClassCastException.
		idComando = (Long) params.get(MessageTag.TAG_COMANDO_ID);
		dataExecução = (Date) params.get(MessageTag.TAG_DATA_EXECUÇÃO);
	}

	@Override
	public String toString() {
		return "ConfirmCommandExecuted [ IdComando=" + this.idComando + " dataExecução=" + this.dataExecução + " ]";
	}

}
