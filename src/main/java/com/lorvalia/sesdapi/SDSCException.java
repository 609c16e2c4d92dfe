package com.lorvalia.sesdapi;

/**
 * 运行时异常类
 */
public class SDSCException extends RuntimeException
{
    private static final long serialVersionUID = -8940196742313994740L;

    //错误代码
    private int reason;

    /**
     * 默认构造函数
     */
    public SDSCException()
    {
    }

    /**
     * 构造函数
     * @param msg 将要显示的错误信息
     */
    public SDSCException(String msg)
    {
        super(msg);
    }

    /**
     * 构造函数
     * @param msg    将要显示的错误信息
     * @param reason 错误码
     */
    public SDSCException(String msg, int reason)
    {
        super(msg);
        this.reason = reason;
    }

    /**
     * 获得错误码
     * @return 错误码
     */
    public final int getReason()
    {
        return reason;
    }

    /**
     * 获得错误信息
     * @return 错误信息
     */
    @Override
    public final String getMessage()
    {
        // A zero reason (the default from the first two constructors) leaves the message as is;
        // otherwise the code is appended in lowercase hex with no zero padding, e.g. 0x0F00002A
        // gives "msg: 0xf00002a" plus a newline.
        String s = super.getMessage();
        return reason == 0 ? s
                : s + ": 0x" + Integer.toHexString(reason) + "\n";
    }

    /**
     * 获得错误信息
     * @return 错误信息
     */
    @Override
    public final String toString()
    {
        // Returns the same text as getMessage, without the class-name prefix that
        // Throwable.toString adds.
        String s = super.getMessage();
        return reason == 0 ? s
                : s + ": 0x" + Integer.toHexString(reason) + "\n";
    }
}
