package telnovo.web;

/** Erro cuja mensagem vai ao usuário */
public class ToInterfaceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ToInterfaceException(String msg) {
		super(msg);
	}

	/** erro interno já traduzido para o usuário */
	public ToInterfaceException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public int getHttpErrorCode() {
		return (getCause() == null ? HttpCode.REQUISICAO_INVALIDA_400 : HttpCode.ERRO_INTERNO_500).getCode();
	}
}
