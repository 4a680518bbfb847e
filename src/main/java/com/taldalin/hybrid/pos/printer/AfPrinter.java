package com.taldalin.hybrid.pos.printer;

/**
 * 打印功能设备的基类
 */
public interface AfPrinter {
	/**
	 * 打开打印设备
	 * @return
	 */
    public boolean openPrinter();
                  
    /**
     *关闭打印设备
     * @return
     */
    public boolean closePrinter();
    
    /**
     * 获取打印状态
     * 
     * @return 打印机状态
     */
    public int getPrinterState();
    
    
    /**
     * 打印
     * @param       json 打印数据
     * @return      返回打印结果
     */
	public int print(String json);
}
