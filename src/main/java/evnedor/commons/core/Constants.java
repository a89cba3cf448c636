/*
 * Interface fields are implicitly public static final, and building these BigDecimal values from
 * strings keeps them exact.
 */
package evnedor.commons.core;

import java.math.BigDecimal;

public interface Constants {
    BigDecimal SICREDI_TAXA_BOLETO = new BigDecimal("1.19");
    BigDecimal IUGU_TAXA_BOLETO = new BigDecimal("1.28");
    BigDecimal BANKLY_TAXA_BOLETO = new BigDecimal("1.10");
}
