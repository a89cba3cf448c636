/*
 * Category options stored as bits of one int. Each constant owns a distinct power of two, and the
 * static helpers set, clear and list flags within such a mask.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

import java.util.ArrayList;
import java.util.List;

public enum CategoriaFlags implements IntEnumValue {
	ENVIO_ATIVIDADE(1),
	ATENDIMENTO_PROFESSOR(2),
	FORUM_PARA_ALUNOS(4),
	PROFESSOR_PARTICIPA_FORUM(8),
	ENVIO_PARECERES(16);

	private final int value;

	CategoriaFlags(int value){
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Returns every flag whose bit is set: 6 gives ATENDIMENTO_PROFESSOR and FORUM_PARA_ALUNOS,
	 * while 0 gives an empty list.
	 */
	public static List<CategoriaFlags> list(int permissoes){
		List<CategoriaFlags> list = new ArrayList<>(values().length);
		for (CategoriaFlags permissao : values())
			if (permissao.match(permissoes))
				list.add(permissao);
		return list;
	}

	public static int add(int currentPermissions, CategoriaFlags flag){
		return currentPermissions | flag.getValue();
	}

	public boolean match(int permissoes){
		return (permissoes & this.value) != 0;
	}
	/**
	 * Clears only this flag's bit and leaves the others untouched.
	 */
	public static int remove(int currentPermissions, CategoriaFlags permissao){
		return currentPermissions & ~permissao.getValue();
	}

}
