package evnedor.android.data;

/**
 * Registro gravado junto com o aluno dono da carteirinha lida.
 */
public class RegistroWithAluno {
    private final Registro registro;
    private final Aluno aluno;

    RegistroWithAluno(Registro registro, Aluno aluno) {
        this.registro = registro;
        this.aluno = aluno;
    }

    public Registro getRegistro() {
        return registro;
    }

    public Aluno getAluno() {
        return aluno;
    }
}
