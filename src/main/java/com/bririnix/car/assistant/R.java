package com.bririnix.car.assistant;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int accent          = 2131034137;
        public static int background      = 2131034142;
        public static int listening_active = 2131034209;
        public static int offline_amber   = 2131034863;
        public static int surface         = 2131034878;
        public static int text_primary    = 2131034885;
        public static int text_secondary  = 2131034886;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main   = 2131427356;
        public static int dialog_settings = 2131427373;
        public static int overlay_floating = 2131427433;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165329;
        public static int circle_mic_bg        = 2131165313;
        public static int pulse_ring           = 2131165411;
        public static int ic_settings          = 2131165338;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name                   = 2131689500;
        public static int status_listening            = 2131689671;
        public static int status_thinking             = 2131689675;
        public static int status_speaking             = 2131689673;
        public static int status_offline              = 2131689672;
        public static int status_back_online_tts      = 2131689669;
        public static int status_tap_to_wake          = 2131689674;
        public static int error_offline_mid_request   = 2131689523;
        public static int error_unauthorized          = 2131689524;
        public static int error_fallback              = 2131689521;
        public static int offline_tts_response        = 2131689641;
        public static int key_entry_title             = 2131689535;
        public static int key_entry_message           = 2131689534;
        public static int key_entry_hint              = 2131689532;
        public static int key_entry_invalid           = 2131689533;
        public static int settings_title              = 2131689666;
        public static int setting_location            = 2131689661;
        public static int setting_location_granted    = 2131689663;
        public static int setting_location_denied     = 2131689662;
        public static int setting_access_key          = 2131689651;
        public static int setting_access_key_desc     = 2131689652;
        public static int setting_front_camera        = 2131689659;
        public static int setting_front_camera_desc   = 2131689660;
        public static int setting_rear_camera         = 2131689664;
        public static int setting_rear_camera_desc    = 2131689665;
        public static int setting_auto_start          = 2131689653;
        public static int setting_auto_start_desc     = 2131689654;
        public static int setting_backend_stt         = 2131689655;
        public static int setting_backend_stt_desc    = 2131689656;
        public static int setting_elevenlabs_tts      = 2131689657;
        public static int setting_elevenlabs_tts_desc = 2131689658;
        public static int camera_auto                 = 2131689515;
        public static int notification_channel_id     = 2131689637;
        public static int notification_channel_name   = 2131689638;
        public static int notification_listening      = 2131689639;
        public static int notification_overlay_active = 2131689640;
        public static int mic_button_desc             = 2131689574;
    }

    public static final class style {
        private style() {}
        public static int Theme_Loki_Transparent = 2131755561;
        public static int Theme_Loki_Dialog      = 2131755560;
        public static int Theme_Loki             = 2131755559;
    }

    public static final class id {
        private id() {}
        public static int tvStatus             = 2131231213;
        public static int tvLocationStatus     = 2131231211;
        public static int tvLog                = 2131231212;
        public static int fabMic               = 2131230907;
        public static int btnSettings          = 2131230819;
        public static int btnExit              = 2131230818;
        public static int scrollLog            = 2131231105;
        public static int pulseRing            = 2131231085;
        public static int transcriptPanel      = 2131231202;
        public static int etAccessKey          = 2131230903;
        public static int switchAutoStart      = 2131231161;
        public static int switchBackendStt     = 2131231162;
        public static int switchElevenLabs     = 2131231163;
        public static int cameraPreview        = 2131230823;
        public static int spinnerFrontCamera   = 2131231138;
        public static int spinnerRearCamera    = 2131231139;
    }
}
