package icu.langyu.wfd;

/**
 * App 资源常量
 */
public final class R {
    private R() {
    }

    public static final class raw {
        private raw() {
        }

        /**
         * 更新公钥资源 ID（R.raw.update_public_key）
         */
        public static int update_public_key = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {
        }

        /**
         * 图标资源 ID（R.drawable.ic_launcher）
         */
        public static int ic_launcher = 0x7f040006;
    }

    public static final class style {
        private style() {
        }

        /**
         * 应用主题资源 ID（R.style.Theme_Wfd）
         */
        public static int Theme_Wfd = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {
        }

        /**
         * 文件路径配置（R.xml.file_paths）
         */
        public static int file_paths = 0x7f0c0001;

        /**
         * 数据提取规则（R.xml.data_extraction_rules）
         */
        public static int data_extraction_rules = 0x7f0c0000;

        /**
         * 网络安全配置（R.xml.network_security_config）
         */
        public static int network_security_config = 0x7f0c0002;
    }
}
