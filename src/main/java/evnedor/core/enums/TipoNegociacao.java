/*
 * Negotiation kinds, each with a string code and description; upsell status comes from position.
 */
package evnedor.core.enums;

public enum TipoNegociacao
{
    CLIENTE_NOVO_COM_CLIPPAG("1", "Cliente novo com ClipPag"),
    CLIENTE_NOVO_SEM_CLIPPAG("2", "Cliente novo sem ClipPag"),
    UPSELL_CLIPPAG("3", "ClipPag"),
    UPSELL_ASSINATURA_DIGITAL("4", "Assinatura Digital"),
    UPSELL_SALAS_VIRTUAIS("5", "Salas Virtuais"),
    UPSELL_MODULOS_EXTRAS("6", "Módulos Extras");

    private final String tipo;
    private final String descricao;

    TipoNegociacao(String tipo, String descricao)
    {
        this.tipo = tipo;
        this.descricao = descricao;
    }

    public String getTipo()
    {
        return tipo;
    }

    public String getDescricao()
    {
        return descricao;
    }

    /**
     * Relies on order: every constant from UPSELL_CLIPPAG onward is an upsell and the first two
     * are not, so a new non-upsell belongs before it.
     */
    public boolean isUpSell()
    {
        return (this.ordinal() >= UPSELL_CLIPPAG.ordinal());
    }
}
