/*
 * Packs permission flags, distinct powers of two from 1 to 2048, into one int; static helpers
 * build, test, split and edit such masks.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

import java.util.ArrayList;
import java.util.List;

public enum M3iVideoRange implements IntEnumValue {
    EDITAR_CURSOS_TURMAS(1),
    EDITAR_ALUNOS (2),
    RESPONSAVEL_FINANCEIRO(4),
    MONITORAR_RESPONSAVEIS_ALUNOS(8),
    INSPETOR_DE_ALUNOS(16),
    INICIAR_PROJETOS(32),
    USUARIO_MASTER(64),
    ADMINISTRADOR(128),
    COORDENADOR(256),
    PROFESSOR(512),
    COLABORADOR(1024),
    CONVIDADO(2048);

    private final int value;

    M3iVideoRange(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Matches only a single flag's exact value, so a combined mask such as 3 returns null; list is
     * the way to decode masks.
     */
    public static M3iVideoRange get(int value) {
        for (M3iVideoRange range : values()) {
            if (value == range.value) {
                return range;
            }
        }
        return null;
    }

    /**
     * Walks constants in declaration order and keeps those whose bit is set: 5 gives
     * EDITAR_CURSOS_TURMAS then RESPONSAVEL_FINANCEIRO, and 0 gives an empty list.
     */
    public static List<M3iVideoRange> list(int ranges) {
        List<M3iVideoRange> list = new ArrayList<>(values().length);
        for (M3iVideoRange range : values()) {
            if (range.match(ranges)) {
                list.add(range);
            }
        }
        return list;
    }

    /**
     * ORs every flag together, giving 4095; a newly added constant has to be added here by hand.
     */
    public static int getFullRange() {
        return EDITAR_CURSOS_TURMAS.getValue() |
               EDITAR_ALUNOS.getValue() |
               RESPONSAVEL_FINANCEIRO.getValue() |
               MONITORAR_RESPONSAVEIS_ALUNOS.getValue() |
               INSPETOR_DE_ALUNOS.getValue() |
               INICIAR_PROJETOS.getValue() |
               USUARIO_MASTER.getValue() |
               ADMINISTRADOR.getValue() |
               COORDENADOR.getValue() |
               PROFESSOR.getValue() |
               COLABORADOR.getValue() |
               CONVIDADO.getValue();
    }

    /**
     * Setting a bit that is already present leaves the mask unchanged.
     */
    public static int add(int permissoes, M3iVideoRange permissao) {
        return permissoes | permissao.getValue();
    }

    public boolean match(int tipo) {
        return (tipo & value) != 0;
    }

    /**
     * Clears only this flag's bit: remove(7, EDITAR_ALUNOS) gives 5, and removing an absent flag
     * changes nothing.
     */
    public static int remove(int permissoes, M3iVideoRange permissao) {
        return permissoes & ~permissao.getValue();
    }
}
