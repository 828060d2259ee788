/*
 * Stamps images onto the pages of an existing PDF and writes the result to a new file. The reader
 * opens the source, and a stamper writes through a buffered file stream. Each page looks up its
 * print items by page number and draws only those that are images onto the over-content layer.
 * Positions and sizes go from image pixels to PDF points using the image's vertical DPI. Any
 * exception is logged and makes the call return false instead of true.
 */
package com.robot.fillcode.util;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.robot.fillcode.model.info.IPrintImage;
import com.robot.fillcode.model.info.IPrintInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFUtil {

	private static final Logger log = LoggerFactory.getLogger(PDFUtil.class);

	/**
	 * Points per inch in PDF user space, the numerator of the pixel-to-point scale.
	 */
	private static float PDF_DPI = 72f;

	public static boolean spreadCode(String pdfPath, String outPdfPath, Map<Integer, List<IPrintInfo>> codeInfos) {
		PdfReader pdfReader = null;
		PdfStamper pdfStamper = null;
		OutputStream out = null;
		try {
			pdfReader = new PdfReader(pdfPath);
			out = new BufferedOutputStream(new FileOutputStream(outPdfPath));
			pdfStamper = new PdfStamper(pdfReader, out);
			int pdfFilePageSize = pdfReader.getNumberOfPages();
			List<String> clearTempFiles = new ArrayList<String>();
			for (int i = 1; i <= pdfFilePageSize; i++) {
				/* 定义pdf坐标计算的参考矩阵，pdf使用的坐标系是从左下开始算，和一般的习惯不一致 */
				Rectangle pageSize = pdfReader.getPageSizeWithRotation(i);

				/* 定义pdf页面图层，准备画图上去 */
				PdfContentByte canvas = pdfStamper.getOverContent(i);
				// Map keys are one-based page numbers matching the loop index; pages without a key
				// are left unchanged.
				Integer key = Integer.valueOf(i);
				if (codeInfos.containsKey(key)) {
					List<IPrintInfo> codes = codeInfos.get(key);
					// Bracketing the page's drawing with save/restore keeps graphics state from
					// leaking past this page's images.
					canvas.saveState();
					for (int j = 0; j < codes.size(); j++) {
						IPrintInfo printInfo = codes.get(j);

						if (printInfo instanceof IPrintImage) {
							IPrintImage printImage = (IPrintImage) printInfo;
							Image image = null;
							int errorCount = 0;
							do {
								try {
									image = Image.getInstance(printImage.getOutFile());
								} catch (IOException e) {
									// Loading is tried up to eight times with 500 ms pauses; the
									// eighth failure is rethrown, so the call returns false.
									if (errorCount > 6) {
										log.error("image read error:", e);
										throw e;
									}
									Thread.sleep(500);
									errorCount++;
								}
							} while (image == null);
							// At 300 DPI the scale is 0.24, so pixel offset (100, 200) becomes
							// (24, 48) points.
							float scale = PDF_DPI / image.getDpiY();
							float mX = printInfo.getX() * scale;
							float mY = printInfo.getY() * scale;
							image.scalePercent(scale * 100f);// 依照DPI转换比例缩放
							// PDF y grows upward from the bottom, so the top offset is flipped:
							// page height 842, offset 48, 500-pixel height times 0.24 is 120,
							// giving 674.
							image.setAbsolutePosition(mX,
									pageSize.getHeight() - (mY + image.getHeight() * scale));

							// 处理透明位图的显示
							if (image.isMaskCandidate()) {
								image.setInverted(false);
								image.setDeflated(true);
								image.makeMask();
							}

							canvas.addImage(image);
							canvas.fill();
							if (!printImage.isCache()) {
								clearTempFiles.add(printImage.getOutFile());
							}
						}
					}
					canvas.restoreState();
				}
			}
			// Closing the stamper writes the output, so a failure there fails the call.
			pdfStamper.close();
			// Clearing the reference stops the finally block from closing the stamper a second
			// time.
			pdfStamper = null;
			// Non-cached images are deleted only after every page and the output succeed. Any
			// exception leaves them in place.
			clearTempFiles.forEach(f -> new File(f).delete());
			return true;
		} catch (Exception e) {
			log.error("spreadCode error", e);
			return false;
		} finally {
			// After a failure the stamper closes before the reader; a stream the stamper never
			// took is closed on its own.
			if (null != pdfStamper) {
				try {
					pdfStamper.close();
				} catch (Exception e) {
					log.error("pdfStamper.close error", e);
				}
			} else if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					log.error("pdfStamper.close error", e);
				}
			}
			if (null != pdfReader) {
				pdfReader.close();
			}
		}
	}

}
