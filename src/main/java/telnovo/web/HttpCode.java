/*
 * HTTP status codes used for errors, each holding its numeric value.
 */
package telnovo.web;

public enum HttpCode {
	REQUISICAO_INVALIDA_400(400), ERRO_INTERNO_500(500);

	private final int code;

	HttpCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
