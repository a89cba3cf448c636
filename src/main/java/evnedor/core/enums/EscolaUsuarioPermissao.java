/*
 * School user permissions as power-of-two bit flags packed into one int mask. Callers build masks
 * with add, clear bits with remove, expand a mask into constants with list and test a single bit
 * with match. getFullPermission ORs all twelve flags together.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

import java.util.ArrayList;
import java.util.List;

public enum EscolaUsuarioPermissao implements IntEnumValue {
    CURSOS_TURMAS(1),
    ALUNOS(2),
    FINANCEIRO(4),
    ADMINISTRADOR(8),
    MONITORAR_COLABORADORES(16),
    MONITORAR_RESPONSAVEIS(32),
    MODERADOR(64),
    INSPETOR_DE_ALUNOS(128),
    GESTAO_TAXAS(256),
    GESTAO_CAIXA(512),
    DOCUMENTOS_ASSINADOS(1024),
    INICIAR_PROJETOS(2048);

    private final int value;

    EscolaUsuarioPermissao(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches one exact bit value. A combined mask such as 3 returns null; list expands masks.
     */
    public static EscolaUsuarioPermissao get(int value) {
        for (EscolaUsuarioPermissao po : values()) {
            if (value == po.value) return po;
        }
        return null;
    }

    /**
     * Returns the constants whose bit is set, in declaration order. For example, 10 gives ALUNOS
     * and ADMINISTRADOR, and 0 gives an empty list.
     */
    public static List<EscolaUsuarioPermissao> list(int permissoes) {
        final ArrayList<EscolaUsuarioPermissao> list = new ArrayList<EscolaUsuarioPermissao>(EscolaUsuarioPermissao.values().length);
        for (EscolaUsuarioPermissao po : values()) {
            if (po.match(permissoes)) list.add(po);
        }
        return list;
    }

    /**
     * Evaluates to 4095, bits 0 through 11. A new constant stays out of this mask unless it is
     * added to the expression.
     */
    public static int getFullPermission() {
        return CURSOS_TURMAS.getValue() | ALUNOS.getValue() | FINANCEIRO.getValue()
                | ADMINISTRADOR.getValue() | MONITORAR_COLABORADORES.getValue()
                | MONITORAR_RESPONSAVEIS.getValue() | MODERADOR.getValue()
                | INSPETOR_DE_ALUNOS.getValue() | GESTAO_TAXAS.getValue()
                | GESTAO_CAIXA.getValue() | DOCUMENTOS_ASSINADOS.getValue()
                | INICIAR_PROJETOS.getValue();
    }

    /**
     * Setting a bit that is already present leaves the mask unchanged.
     */
    public static int add(int permissoes, EscolaUsuarioPermissao po) {
        return permissoes | po.getValue();
    }

    public boolean match(int value) {
        return ((value & this.value) != 0);
    }

    /**
     * Clears only po's bit. For example, removing ALUNOS from 7 gives 5, and removing a bit that
     * is not set changes nothing.
     */
    public static int remove(int permissoes, EscolaUsuarioPermissao po) {
        return permissoes & ~po.getValue();
    }
}
