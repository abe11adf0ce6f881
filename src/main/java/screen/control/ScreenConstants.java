/*
 * Holds the shared values the screen control code reads: address sentinels, header bytes and
 * argument strings for AsciiModel, command and input strings for NecModel, and brand names, source
 * names, ports, command numbers, exit codes and configuration keys. Every field is public static
 * and not final, so any assignment at run time changes what every later frame or lookup uses. The
 * class is abstract and holds no instance state.
 */
package screen.control;

public abstract class ScreenConstants {

    // ===========================
    // Screen control constants
    // ===========================
    public static  int groupAddress = -2;
    /**
     * Both frame builders test the screen number against -1 and -2 before formatting, so these
     * values never reach the numeric screen field.
     */
    public static  int broadcastAddress = -1;

    // ===========================
    // ASCII Model
    // ===========================
    public static  byte powerHeaderA = 'k';
    /**
     * This header pair starts AsciiModel power frames. The pairs below start source, brightness
     * and speaker-volume frames.
     */
    public static  byte powerHeaderB = 'a';
    /**
     * NecModel.setValue passes this as the message-type byte, at offset 4 of the frame, for
     * brightness, volume and source commands.
     */
    public static  byte setCommandByte = 'E';

    /**
     * AsciiModel.setSource frames start with this pair, giving x b and then the screen id.
     */
    public static  byte sourceHeaderA = 'x';
    public static  byte sourceHeaderB = 'b';

    /**
     * Brightness frames start k h; they share the first byte k with power and volume frames, so
     * only the second byte tells them apart.
     */
    public static  byte brightnessHeaderA = 'k';
    public static  byte brightnessHeaderB = 'h';

    /**
     * AsciiModel.setSpeakerVolume frames start k f.
     */
    public static  byte volumeHeaderA = 'k';
    public static  byte volumeHeaderB = 'f';

    // Source codes (ASCII)
    public static  String sourceCode20 = "20";
    /**
     * Two-character arguments chosen by AsciiModel.setSource: input 3 sends "40", and
     * sourceCode91, declared last, serves input 31.
     */
    public static  String sourceCode40 = "40";
    public static  String sourceCode60 = "60";
    public static  String sourceCode70 = "70";
    public static  String sourceCode80 = "80";
    public static  String sourceCode90 = "90";
    public static  String sourceCodeA0 = "A0";
    public static  String sourceCodeA1 = "A1";
    public static  String sourceCodeB0 = "B0";
    public static  String sourceCodeC0 = "C0";
    public static  String sourceCodeD0 = "D0";
    public static  String sourceCode91 = "91";

    // ===========================
    // Byte constants
    // ===========================
    public static  byte statusCommandByte = 0;
    public static  byte powerCommandByte = 0x11;
    public static  byte sourceCommandByte = 0x14;
    public static  byte volumeCommandByte = 0x12;
    public static  byte cmdCode37 = 0x25;
    public static  byte cmdCode56 = 0x38;
    public static  byte powerOnByte = 0x01;
    public static  byte powerOffByte = 0;

    // Values
    public static  String allValue = "all";
    /**
     * AsciiModel sends "0" to power off and "1" to power on.
     */
    public static  String zeroValue = "0";
    public static  String oneValue = "1";
    /**
     * Argument of AsciiModel.powerStatus, whose reply digit in the fourth byte gives the state.
     */
    public static  String statusQuery = "FF";
    public static  String onValue = "on";
    public static  String offValue = "off";

    // Brands
    public static  String necBrand = "NEC";
    public static  String samsungBrand = "Samsung";
    public static  String philipsBrand = "Philips";
    public static  String lgBrand = "LG";
    public static  String sonyBraviaBrand = "SonyBravia";

    // Source names
    public static  String componentSource = "Component";
    public static  String displaySource = "Display";
    public static  String displayPortSource = "DisplayPort";
    public static  String displayPort1Source = "DisplayPort1";
    public static  String displayPort2Source = "DisplayPort2";
    public static  String dtvSource = "DTV";
    public static  String dvdSource = "DVD";
    public static  String dviSource = "DVI";
    public static  String dviVideoSource = "DVI_VIDEO";
    public static  String dvidSource = "DVID";
    public static  String hdmiSource = "HDMI";
    public static  String hdmi1Source = "HDMI1";
    public static  String hdmi2Source = "HDMI2";
    public static  String hdmi3Source = "HDMI3";
    public static  String hdmi4Source = "HDMI4";
    public static  String magicInfoSource = "MagicInfo";
    public static  String pcSource = "PC";
    public static  String pc1Source = "PC1";
    public static  String pc2Source = "PC2";
    public static  String rfSource = "RF";
    public static  String rgbSource = "RGB";
    public static  String sVideoSource = "SVideo";
    public static  String vgaSource = "VGA";
    public static  String vga2Source = "VGA2";
    public static  String vga3Source = "VGA3";
    public static  String videoSource = "VIDEO";
    public static  String video1Source = "VIDEO1";
    public static  String video2Source = "VIDEO2";
    public static  String tvSource = "TV";
    public static  String usb1Source = "USB1";
    public static  String usb2Source = "USB2";
    public static  String dviPcSource = "DVI_PC";
    public static  String dviDtvSource = "DVI_DTV";
    public static  String hdmi1DtvSource = "HDMI1_DTV";
    public static  String hdmi2DtvSource = "HDMI2_DTV";
    public static  String displayPortDtvSource = "DisplayPort_DTV";
    public static  String hdmi1PcSource = "HDMI1_PC";
    public static  String hdmi2PcSource = "HDMI2_PC";
    public static  String displayPortPcSource = "DisplayPort_PC";
    public static  String avSource = "AV";
    public static  String bncSource = "BNC";
    public static  String iwbSource = "IWB";
    public static  String dmsSource = "DMS";
    public static  String superSignSource = "SuperSign";
    public static  String browserSource = "BROWSER";
    public static  String cardDvidSource = "Card_DVID";
    public static  String cardOpsSource = "Card_OPS";
    public static  String mediaPlayerSource = "MEDIA_PLAYER";
    public static  String pdfPlayerSource = "PDF_PLAYER";
    public static  String smartCmsSource = "SMARTCMS";
    public static  String customSource = "CUSTOM";
    public static  String playWebSource = "CMND_PLAY_WEB";

    // NEC commands
    public static  String powerOnCmd = "C203D60001";
    /**
     * Sent whole by NecModel.powerOff; its final digit 4 is the byte that powerOff and powerStatus
     * look for in the reply, as the powerOnCmd digit 1 is for powerOn and powerStatus.
     */
    public static  String powerOffCmd = "C203D60004";
    /**
     * Sent by NecModel.powerStatus; its four characters give a length field of 4 + 2 = 6, written
     * "06".
     */
    public static  String powerStatusCmd = "01D6";
    /**
     * Prefix for NecModel.setBrightness, which appends the level as four hex digits: level 50
     * sends "00100032".
     */
    public static  String brightnessCmd = "0010";
    /**
     * Prefix for NecModel.setSpeakerVolume, with the same four-digit hex suffix as brightness.
     */
    public static  String soundCmd = "0062";

    // NEC source codes
    public static  String sourceInput1 = "00600001";
    /**
     * Complete eight-character commands sent by NecModel.setSource, so each frame carries the
     * length "0A"; the digits after 0060 are hex text, as in "0060000D".
     */
    public static  String sourceInput2 = "00600002";
    public static  String sourceInput3 = "00600003";
    public static  String sourceInput4 = "00600004";
    public static  String sourceInput5 = "00600005";
    public static  String sourceInput6 = "00600006";
    public static  String sourceInput7 = "00600007";
    public static  String sourceInput8 = "00600010";
    public static  String sourceInput9 = "00600012";
    public static  String sourceInput10 = "0060000D";
    public static  String sourceInput11 = "00600015";

    // Configuration file
    public static   String screensControlPath = "/Screens/Control";
    public static   String screensXmlFile = "T_M4DScreens.xml";
    public static   String ignoreAdapterKey = "ignoreadapter";

    // Numeric constants
    public static  int lgPort = 9761;
    public static  int necPort = 7142;
    public static  int samsungPort = 1515;
    public static  int sonyBraviaPort = 20060;
    /**
     * Power and lock command numbers overlap, 0 and 1 each serve both, so a value alone does not
     * tell which command it is.
     */
    public static  int cmdPowerOff = 0;
    public static  int cmdLockOff = 0;
    public static  int philipsPort = 5000;
    public static  int cmdPowerOn = 1;
    public static  int cmdPowerStatus = 2;
    public static  int cmdLockOn = 1;
    /**
     * Exit codes of ScreenControl, apart from the power results 1, 0 and -6.
     */
    public static  int exitCodeParam = -1;
    /**
     * ScreenSocket.testConnection returns this value on any failed connect; -1 and -2 here
     * coincide numerically with broadcastAddress and groupAddress.
     */
    public static  int exitCodeErrorCnxScr = -2;

    // Config keys
    public static  String brandKey = "brand";
    public static  String modelKey = "model";
    public static  String ipKey = "ip";
    public static  String portKey = "port";
    /**
     * hostKey and ipKey hold the same string, so both name the same configuration entry.
     */
    public static  String hostKey = "ip";
    public static  String ipPortKey = "ipport";
    public static  String idKey = "id";
    public static  String screenNumberKey = "screennumber";
    public static  String statusKey = "status";
    public static  String powerKey = "power";
    public static  String powerV2Key = "powerV2";
    public static  String sourceKey = "source";
    public static  String lockKey = "lock";
    public static  String brightnessKey = "brightness";
    public static  String soundKey = "sound";
    public static  String soundSpeakerKey = "soundspeaker";
    public static  String soundAudioKey = "soundaudio";
    public static  String optionKey = "option";

    // Values
    public static  String trueValue = "true";
    /**
     * Text forms of the two booleans.
     */
    public static  String falseValue = "false";

}
