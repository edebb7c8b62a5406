/*
 * Maps numeric codes from the printer to readable text. PrinterStatus holds status ids from 0 to
 * 40 and PrinterRetCode holds return codes from 1000 to 1011, each paired with a description.
 * getMsg tests a number against selected constants of both enums and gives the description of the
 * first match. The two ranges don't overlap, so the order of the tests never changes the result.
 */
package quavedor.printer.cmd;

public class PrinterMessage {
    /**
     * Status values the printer reports; Unknow at 40 is a regular code, not a fallback for
     * unmatched numbers.
     */
    public enum PrinterStatus{
        Offline(0, "Offline"),
        Online(10, "Normal"),
        Printing(11, "Printing..."),
        UserPause(12, "User Pause"),
        WaitPeeloff(14, "Wait Peeloff"),
        Cooling(15, "Cooling"),
        HeadOverHot(16, "Header of Printer Over-hot"),
        BatterrySleep(17, "Battery Sleep"),
        LabelEnd(20, "Label is End"),
        CoverOpen(22, "Cover Opend"),
        PowerLow(23, "Power level low"),
        EEPROMError(29, "EEPROM Error"),
        HardwareError(31, "Hardware Error"),
        MarkMissing(32, "Mark Missing"),
        RepeatPrint(33, "Repeat Print"),
        SettingMenu(34, "Setting Menu"),
        Unknow(40, "Unknow Status");

        private final String description;
        private final int Id;
        /**
         * Id is the number the printer reports; equal compares against it.
         */
        PrinterStatus(int _id, String description){
            this.description = description;
            this.Id = _id;
        }

        /**
         * Compares the raw id; unlike equals, it takes an int.
         */
        public boolean equal(int status){
            return Id == status;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Command result codes; their ids start at 1000, so they never collide with PrinterStatus ids.
     */
    public enum PrinterRetCode{
        //!<----Return Code----->
        LayoutNoError(1000, "Layout No Error"),					/**<无错误发生*/
        CmdError(1001, "Command Error"),						/**<打印机接收到一个错误的命令码*/
        CommDataError(1002, "Communication Data Error"),				/**<打印机的通信数据错误*/
        CmdAbort(1003, "Command Abort"),						/**<打印取消*/
        CmdSendTimeout(1004, "Send Command Timeout"),						/**<命令发送超时*/
        CmdOverLength(1005, "Command is too Big"),						/**<命令超过最大长度*/
        LayoutNoUsed(1006, "Layout No be Used"),					/**<布局编号没有被使用过*/
        CmdParamError(1007, "Command Parameters Error"),					/**<命令参数错误*/
        CmdReadTimeout(1008, "Read Command Timeout"),					/**<读取命令超时*/
        CmdReadDataError(1009, "Receive Data Format Error"),					/**<读取到的数据格式错误*/
        CmdReadDataOverLength(1010, "Receive Data is too Big"),					/**<读取到过长的数据*/
        TestSensorError(1011, "Check Sensor Error");

        private final String description;
        private final int Id;
        PrinterRetCode(int _id, String description){
            this.description = description;
            this.Id = _id;
        }

        public boolean equal(int code){
            return Id == code;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Only the listed constants are matched. Status 10 (Online), return code 1008 (CmdReadTimeout)
     * and any unknown number all fall through to the empty string.
     */
    public static String getMsg(int status){
        if(PrinterStatus.Offline.equal(status)){
            return PrinterStatus.Offline.getDescription();
        }else if(PrinterStatus.Printing.equal(status)){
            return PrinterStatus.Printing.getDescription();
        }else if(PrinterStatus.WaitPeeloff.equal(status)){
            return PrinterStatus.WaitPeeloff.getDescription();
        }else if(PrinterStatus.LabelEnd.equal(status)){
            return PrinterStatus.LabelEnd.getDescription();
        }else if (PrinterStatus.CoverOpen.equal(status)) {
            return PrinterStatus.CoverOpen.getDescription();
        }else if(PrinterStatus.MarkMissing.equal(status)){
            return PrinterStatus.MarkMissing.getDescription();
        }else if (PrinterStatus.RepeatPrint.equal(status)) {
            return PrinterStatus.RepeatPrint.getDescription();
        }else if(PrinterStatus.Unknow.equal(status)){
            return PrinterStatus.Unknow.getDescription();
        }

        // Reached only when no status matched; the return codes are tested in declaration order.
        if(PrinterRetCode.LayoutNoError.equal(status)){
            return PrinterRetCode.LayoutNoError.getDescription();
        }else if(PrinterRetCode.CmdError.equal(status)){
            return PrinterRetCode.CmdError.getDescription();
        }else if(PrinterRetCode.CommDataError.equal(status)){
            return PrinterRetCode.CommDataError.getDescription();
        }else if(PrinterRetCode.CmdAbort.equal(status)){
            return PrinterRetCode.CmdAbort.getDescription();
        }else if(PrinterRetCode.CmdSendTimeout.equal(status)){
            return PrinterRetCode.CmdSendTimeout.getDescription();
        }else if(PrinterRetCode.CmdOverLength.equal(status)){
            return PrinterRetCode.CmdOverLength.getDescription();
        }else if(PrinterRetCode.LayoutNoUsed.equal(status)){
            return PrinterRetCode.LayoutNoUsed.getDescription();
        }else if(PrinterRetCode.CmdParamError.equal(status)){
            return PrinterRetCode.CmdParamError.getDescription();
        }else if(PrinterRetCode.CmdReadDataError.equal(status)){
            return PrinterRetCode.CmdReadDataError.getDescription();
        }else if(PrinterRetCode.CmdReadDataOverLength.equal(status)){
            return PrinterRetCode.CmdReadDataOverLength.getDescription();
        }else if(PrinterRetCode.TestSensorError.equal(status)){
            return PrinterRetCode.TestSensorError.getDescription();
        }


        // An empty string, not null, marks an unmatched number, so the result can be concatenated
        // without a null check.
        return "";
    }


}
