/*
 * Gates dot-code page numbers on a range fetched by a remote limit check. initPrint calls
 * AccessKeyVerify, stores the parsed bounds in the static lowPage and highPage fields, and then
 * preloads the native library. verify and verifyPage only read those fields, so their answers
 * depend on whether initPrint ran and what range it stored.
 */
package com.robot.fillcode;

import com.robot.fillcode.auth.AccessKeyVerify;
import com.robot.fillcode.auth.model.ResponseMsg;
import com.robot.fillcode.util.JnaUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FillCodeGenerator {

    private final static Logger log = LoggerFactory.getLogger(FillCodeGenerator.class);

    /**
     * 当前鉴权最小页码
     */
    private static Long lowPage = 0L;
    /**
     * 当前鉴权最大页码
     */
    private static Long highPage = 288500042884L;

    /**
     * 网络验证
     *
     * @return true-成功，false-失败
     */
    public static boolean verify() {
        // Returns false only when both bounds differ from their initial values; if either one
        // keeps its start value, the check passes.
        if (!lowPage.equals(0L) && !highPage.equals(288500042884L)) {
            log.error("verify no authority");
            return false;
        }
        return true;
    }

    /**
     * 点阵码页码校验
     * @param page 页码
     * @return true-成功，false-失败
     */
    public static boolean verifyPage(long page) {
        // Example: after a stored range of 100-200, page 150 passes while 99 and 201 fail; the
        // fixed ceiling still applies when highPage is larger.
        if (page < 0 || page >= 288500042884L || page < lowPage || page > highPage) {
            log.error("verifyPage transcend");
            return false;
        }
        return true;
    }


    /**
     * 初始化打印控件
     * @param accessKey 秘钥
     * @param secretKey 密钥
     * @return 初始化响应
     */
    public static ResponseMsg initPrint(String accessKey, String secretKey) {
        //进行网络验证
       ResponseMsg rsp = AccessKeyVerify.pageCodeLimit(accessKey, secretKey);
        if (!rsp.getCode().equals(1)) {
            return rsp;
        }

        //解析网络验证返回的页码范围
        String[] p = rsp.getData().getLimitValue().split("-");
        // A value that does not split into exactly two parts leaves both bounds unchanged, and a
        // non-numeric part throws NumberFormatException out of initPrint. A high of 0 or less
        // keeps the previous highPage, so 100-0 only moves lowPage.
        if (p.length == 2) {
            long tmpLow = Long.parseLong(p[0]);
            long tmpHigh = Long.parseLong(p[1]);
            lowPage = tmpLow;
            if (tmpHigh > 0) {
                highPage = tmpHigh;
            }
        }

        try {
            //预加载动态库
            JnaUtil.loadDll();
        } catch (Exception e) {
            return ResponseMsg.builder().code(-1).message("load dll error").build();
        }
        return ResponseMsg.builder().code(1).message("succeed").build();
    }
}
