package cn.dorvaza.king;

/** Application-specific resources. */
public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_audio = 2131165292;
    public static int ic_launcher = 2131165299;

    private drawable() {
    }
  }

  public static final class raw {
    public static int license_public = 2131492864;

    private raw() {
    }
  }

  public static final class string {
    public static int overlay_status = 2131558519;

    public static int overlay_status_confirmed = 2131558520;

    public static int overlay_status_paused = 2131558521;

    public static int overlay_status_waiting = 2131558522;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_StarKing = 2131624207;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131755008;
    public static int data_extraction_rules = 2131755009;
    public static int diagnostic_paths = 2131755010;
    public static int file_paths = 2131755011;

    private xml() {
    }
  }
}
