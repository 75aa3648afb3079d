package org.renlebex.truly_telephony;

public final class R {
  private R() {
  }

  public static final class xml {
    private xml() {
    }

    public static int mms_files = 2131886083;
  }
}
