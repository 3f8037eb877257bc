package jp.co.evrevan.framework;

/**
 * フレームワークが吐くエラー例外です。 フレームワーク中のエラーをこの例外でラップして返します。
 */
public class MobaFrameworkException extends Exception {

    // エラーコード
    private int errorCode;

    /**
     * エラーコードが定義されていないエラーとして、MobaFrameworkExceptionを作成します。
     * 
     * @param message エラーメッセージ
     */
    public MobaFrameworkException(String message) {
        // Error code 0 means no defined error code.
        this(0, message);
    }

    /**
     * エラーコードに対するエラーメッセージでMobaFrameworkExceptionを作成します。
     * 
     * @param errorCode エラーコード
     */
    public MobaFrameworkException(int errorCode) {
        // The message is taken from Error.ERROR_MSG for this code.
        this(errorCode, Error.ERROR_MSG.get(errorCode));
    }

    /**
     * エラーコードに対するエラーメッセージと原因でMobaFrameworkExceptionを作成します。
     * 
     * @param errorCode エラーコード
     * @param throwable 原因
     */
    public MobaFrameworkException(int errorCode, Throwable throwable) {
        this(errorCode, Error.ERROR_MSG.get(errorCode), throwable);
    }

    /**
     * エラーメッセージを自分で設定して作成します。
     * 
     * @param errorCode エラーコード
     * @param errMessage エラーメッセージ
     */
    public MobaFrameworkException(int errorCode, String errMessage) {
        super(errMessage);
        this.errorCode = errorCode;
    }

    /**
     * エラーメッセージと原因を自分で設定して作成します。
     * 
     * @param errMessage エラーメッセージ
     * @param throwable 原因
     */
    public MobaFrameworkException(String errMessage, Throwable throwable) {
        // Uses error code 0, as no code is given.
        this(0, errMessage, throwable);
    }

    /**
     * エラーメッセージと原因及び、エラーコードを自分で設定して作成します。
     * 
     * @param errorCode エラーコード
     * @param errMessage エラーメッセージ
     * @param throwable 原因
     */
    public MobaFrameworkException(int errorCode, String errMessage, Throwable throwable) {
        // throwable must not be null, since its message is read. The result reads "errMessage :
        // cause message".
        super(errMessage + " : " + throwable.getMessage(), throwable);
        this.errorCode = errorCode;
    }

    /**
     * エラーコードを返します。
     * 
     * @return エラーコード
     */
    public int getErrorCode() {
        return errorCode;
    }

    private static final long serialVersionUID = -3345023528221070612L;
}
