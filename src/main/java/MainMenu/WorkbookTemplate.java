/*
 * Pairs each device kind with a workbook template file and two column letters, cf1 and cf2;
 * fromDevice picks the constant, and its getters give the values.
 */
package MainMenu;

public enum WorkbookTemplate
{
    RECON("ReconTemplate.xls", "AE", "AF"),
    RPM("RPMTemplate.xls", "AH", "AI");

    private final String templatePath;
    private final String cf1Column;
    private final String cf2Column;

    WorkbookTemplate(String templatePath, String cf1Column, String cf2Column)
    {
        this.templatePath = templatePath;
        this.cf1Column = cf1Column;
        this.cf2Column = cf2Column;
    }

    public String getTemplatePath()
    {
        return templatePath;
    }

    public String getCf1Column()
    {
        return cf1Column;
    }

    public String getCf2Column()
    {
        return cf2Column;
    }

    /**
     * Only RPM maps to RPM; every other device, including null, falls back to RECON.
     */
    public static WorkbookTemplate fromDevice(AppUI.RDevice device)
    {
        return device == AppUI.RDevice.RPM ? RPM : RECON;
    }
}
