package com.robot.fillcode.model;

/**
 * 虚拟码位置信息 <br>
 * <p>
 *     {@link CodePosinfo}
 * </p> <br>
 * <p>
 *     {@link ElementCodePosinfo}
 * </p>
 */
public interface ICodePosinfo {
}
