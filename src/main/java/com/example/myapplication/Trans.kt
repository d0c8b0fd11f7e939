/*
 * A stateless singleton of bilingual interface text: each function takes the flag en and returns
 * the English literal when it is true and the Chinese literal otherwise. Callers choose the
 * language on every call, because the object stores no locale and needs no setup or call order.
 * Some functions also take a count, step number or pre-formatted value and insert it into
 * whichever text is chosen. The format functions near the end translate values that come from
 * elsewhere, such as alert strings, line names and direction words, instead of returning fixed
 * labels.
 */
package com.example.myapplication

object Trans {
    /**
     * There is no third language and no fallback, so any false value of en, however it was
     * computed, produces the Chinese text.
     */
    fun appName(en: Boolean) = if (en) "Portable Track Detection" else "便携轨道检测"
    fun monitor(en: Boolean) = if (en) "Real-time" else "实时监测"
    fun ledger(en: Boolean) = if (en) "Ledger" else "检测记录"
    fun mapping(en: Boolean) = if (en) "Mapping" else "线路数据"
    fun config(en: Boolean) = if (en) "Config" else "参数配置"
    fun about(en: Boolean) = if (en) "Author Info" else "联系著作者"
    fun privacyTitle(en: Boolean) = if (en) "Privacy Policy & Terms" else "隐私政策与服务条款"
    /**
     * Both versions are multi-line, with embedded \n breaks and a blank line before the last
     * sentence, so the view that shows them has to render newlines. The closing sentence refers to
     * the button whose label comes from agree.
     */
    fun privacyMsg(en: Boolean) = if (en) "Welcome! Before using this app, please read our Privacy Policy. We collect:\n1. Location: For real-time track mapping.\n2. Sensors: For vibration and track quality detection.\n3. Clipboard: To copy activation codes.\n4. Storage: To save detection records.\n\nClick 'Agree' to start using the app." 
                            else "欢迎使用！在您开始使用前，请阅读并同意我们的隐私政策。我们收集：\n1. 位置信息：用于实时轨道测绘与定位。\n2. 传感器数据：用于轨道平顺度检测。\n3. 剪贴板：用于复制激活码。\n4. 存储权限：用于保存检测历史记录。\n\n点击“同意”即代表您已阅读并同意相关条款。"
    fun agree(en: Boolean) = if (en) "Agree" else "同意并继续"
    fun refuse(en: Boolean) = if (en) "Refuse & Exit" else "拒绝并退出"
    fun locationRationale(en: Boolean) = if (en) "Location permission is required for track detection and mapping. We will only collect location data while the service is active." 
                                        else "轨道检测与测绘需要位置权限。我们仅在开启检测服务期间收集您的位置信息。"
    fun permissionTitle(en: Boolean) = if (en) "Permission Request" else "权限申请说明"
    fun gotIt(en: Boolean) = if (en) "Got it" else "我知道了"
    /**
     * authPermanent and authYearly are two alternative licence labels, and nothing here picks
     * between them, so the caller decides which one applies.
     */
    fun authPermanent(en: Boolean) = if (en) "PERMANENT" else "永久授权版"
    fun authYearly(en: Boolean) = if (en) "1-YEAR AUTHORIZATION" else "一年期授权版"
    fun verticalZ(en: Boolean) = if (en) "VERTICAL (Z)" else "垂加 (Z)"
    fun horizontalX(en: Boolean) = if (en) "HORIZONTAL (X)" else "水加 (X)"
    fun missionStart(en: Boolean) = if (en) "MISSION START" else "开始检测"
    fun trainNo(en: Boolean) = if (en) "Train No" else "车次/编号"
    fun vehicles(en: Boolean) = if (en) "VEHICLES" else "车型管理"
    fun importCsv(en: Boolean) = if (en) "IMPORT CSV" else "导入坐标库"
    fun exportCsv(en: Boolean) = if (en) "EXPORT CSV" else "导出坐标库"
    fun aboutHelp(en: Boolean) = if (en) "ABOUT & HELP" else "关于与帮助"
    fun missionReport(en: Boolean) = if (en) "MISSION REPORT" else "任务检测报告"
    fun close(en: Boolean) = if (en) "CLOSE" else "关闭"
    fun train(en: Boolean) = if (en) "TRAIN" else "车次"
    fun systemOnline(en: Boolean) = if (en) "SYSTEM ONLINE" else "系统在线"
    fun gpsLostMsg(en: Boolean) = if (en) "GPS LOST" else "GPS信号丢失"
    /**
     * A normal alert, given in either language, maps to the word for the requested language. Any
     * other alert is treated as text built from H and V markers.
     */
    fun formatAlert(alert: String, en: Boolean): String {
        if (alert == "NORMAL" || alert == "正常") return if (en) "NORMAL" else "正常"
        // In English both replace calls return the string unchanged. In Chinese every uppercase H
        // anywhere in the string becomes 水平, and after that every V becomes 垂直. For example, "H2
        // V1" with en false gives "水平2 垂直1". The H pass runs first, but its output contains no V,
        // so the order does not change the result.
        return alert.replace("H", if (en) "H" else "水平").replace("V", if (en) "V" else "垂直")
    }
    fun authCode(en: Boolean) = if (en) "Auth Code" else "授权激活码"
    fun ledgerTitle(en: Boolean) = if (en) "DETECTION LEDGER" else "检测历史记录"
    fun noData(en: Boolean) = if (en) "NO DATA" else "暂无记录"
    fun calibrate(en: Boolean) = if (en) "CALIBRATE SENSORS" else "传感器校准"
    fun calibrating(en: Boolean) = if (en) "CALIBRATING... KEEP STEADY" else "正在校准... 请保持静止"
    fun calibrateTip(en: Boolean) = if (en) "Place phone on a flat surface" else "请将手机水平放置在静止平面上"
    /**
     * n is inserted by string templating, so zero or negative values appear exactly as passed.
     */
    fun countdownStart(n: Int, en: Boolean) = if (en) "Starting in $n..." else "准备开始... $n 秒"
    fun placePhone(en: Boolean) = if (en) "Place phone steady on train" else "请将手机固定在车内检测位置"
    
    // 9点校准相关 UI
    fun caliStepTitle(s: Int, en: Boolean) = if (en) "Step $s/9" else "步骤 $s/9"
    /**
     * Only steps 1 to 9 get an orientation instruction. Any other value, including 0 or 10, falls
     * through to the generic diagonal text. caliStepTitle always shows s over a fixed 9 and does
     * not check the range.
     */
    fun caliStepTip(s: Int, en: Boolean) = when (s) {
        1 -> if (en) "X Axis Up (Left Side Up)" else "X轴向上 (手机左侧朝天)"
        2 -> if (en) "X Axis Down (Right Side Up)" else "X轴向下 (手机右侧朝天)"
        3 -> if (en) "Z Axis Up (Face Up)" else "Z轴向上 (屏幕朝天)"
        4 -> if (en) "Z Axis Down (Face Down)" else "Z轴向下 (屏幕朝地)"
        5 -> if (en) "Y Axis Up (Top Up)" else "Y轴向上 (手机顶部朝天)"
        6 -> if (en) "Y Axis Down (Bottom Up)" else "Y轴向下 (手机底部朝天)"
        7 -> if (en) "Diagonal 1 (Top-Left corner facing sky)" else "斜向1 (左上角斜着朝天)"
        8 -> if (en) "Diagonal 2 (Top-Right corner facing sky)" else "斜向2 (右上角斜着朝天)"
        9 -> if (en) "Diagonal 3 (Bottom-Right corner facing sky)" else "斜向3 (右下角斜着朝天)"
        else -> if (en) "Diagonal / Keep Steady" else "斜向参考点 (保持稳定)"
    }
    fun next(en: Boolean) = if (en) "NEXT" else "下一步"

    /**
     * newMapping, mappingDesc and startMapping supply the text for starting a line-capture
     * session. The 100 m spacing in mappingDesc is only wording here and sets no interval.
     */
    fun newMapping(en: Boolean) = if (en) "New Mapping Session" else "开启新线路采集"
    fun mappingDesc(en: Boolean) = if (en) "Capture points every 100m and calibrate." else "每100米自动采样，结束后校准。"
    fun startMapping(en: Boolean) = if (en) "START MAPPING" else "开始采集"

    fun bridge(en: Boolean) = if (en) "Bridge" else "桥梁"
    fun turnout(en: Boolean) = if (en) "Turnout" else "道岔"
    fun curve(en: Boolean) = if (en) "Curve" else "曲线"
    fun tunnel(en: Boolean) = if (en) "Tunnel" else "隧道"
    fun finishCalibrate(en: Boolean) = if (en) "FINISH & CALIBRATE" else "完成并校准"

    fun filterL1(en: Boolean) = if (en) "L1+" else "一级及以上"
    fun filterL2(en: Boolean) = if (en) "L2+" else "二级及以上"
    fun filterL3(en: Boolean) = if (en) "L3+" else "三级"
    fun regPrompt(en: Boolean) = if (en) "Software Not Registered" else "软件未注册，部分功能受限"

    fun direction(en: Boolean) = if (en) "Direction" else "行别"
    fun upbound(en: Boolean) = if (en) "Up" else "上行"
    fun downbound(en: Boolean) = if (en) "Down" else "下行"
    fun singleline(en: Boolean) = if (en) "Single" else "单线"

    fun simultaneousMapping(en: Boolean) = if (en) "MAPPING SIMULTANEOUSLY" else "同步开启线路坐标采集"
    fun cancel(en: Boolean) = if (en) "Cancel" else "取消"

    fun mileage(en: Boolean) = if (en) "Mileage" else "里程"
    /**
     * These one-character axis tags differ from the full 水平 and 垂直 words that formatAlert
     * substitutes in Chinese, so text produced by one cannot be matched against the other.
     */
    fun hAccel(en: Boolean) = if (en) "H" else "水"
    fun vAccel(en: Boolean) = if (en) "V" else "垂"
    /**
     * The count is inserted as its plain decimal form, with no grouping or localisation of digits.
     * points and satellites work the same way.
     */
    fun recordsCount(count: Int, en: Boolean) = if (en) "Total $count records" else "共 $count 条记录"

    fun importLib(en: Boolean) = if (en) "Import Coordinate Library" else "导入坐标库"
    /**
     * type is inserted untranslated in both languages, so the library type appears in whatever
     * language it was passed in.
     */
    fun libType(type: String, en: Boolean) = if (en) "Library type: $type" else "库类型: $type"
    fun points(count: Int, en: Boolean) = if (en) "Points: $count" else "点数: $count"
    fun importMode(en: Boolean) = if (en) "Import mode?" else "选择导入方式："
    fun append(en: Boolean) = if (en) "Append" else "添加"
    fun replace(en: Boolean) = if (en) "Replace" else "覆盖"
    fun autoClean(en: Boolean) = if (en) "Deduplicate" else "坐标去重"
    fun clearInvalid(en: Boolean) = if (en) "Clear Invalid" else "清除无效"
    fun mileageCoverage(en: Boolean) = if (en) "Coverage" else "里程覆盖区间"
    /**
     * This guide is shown in place of an anchor list, and the caliStep texts below describe the
     * same anchor-based process as steps.
     */
    fun noAnchorsGuide(en: Boolean) = if (en) "No high-precision anchors yet. Add anchors at known kilometer marks to enable precision calibration." else "暂无高精锚点。请在确切的公里标处添加锚点，以激活精密校准功能。"
    fun libraryManagement(en: Boolean) = if (en) "LIBRARY MANAGEMENT" else "坐标库管理与优化"
    fun shareAnchors(en: Boolean) = if (en) "SHARE ANCHORS" else "分享线路锚点"
    fun caliDescTitle(en: Boolean) = if (en) "Calibration Steps:" else "校准步骤："
    fun caliStep1(en: Boolean) = if (en) "1. Collect GPS points multiple times" else "1. 多次采集GPS坐标点"
    fun caliStep2(en: Boolean) = if (en) "2. Set accurate points as anchors" else "2. 将准确里程点设为锚点"
    fun caliStep3(en: Boolean) = if (en) "3. System will auto-calibrate all points" else "3. 系统自动校准所有点"
    fun hideCali(en: Boolean) = if (en) "Hide Calibration" else "隐藏校准说明"
    fun showCali(en: Boolean) = if (en) "Calibration Help" else "校准说明"
    fun confirmDelete(en: Boolean) = if (en) "Confirm Delete" else "确认删除"
    fun deleteMsg(en: Boolean) = if (en) "Delete this record?" else "确定删除这条记录吗？"
    fun delete(en: Boolean) = if (en) "Delete" else "删除"

    // 导出相关
    fun exportAll(en: Boolean) = if (en) "All Records (Waveform + Alerts)" else "全部记录（波形+超限）"
    fun exportAlerts(en: Boolean) = if (en) "Alerts Only" else "仅超限记录"

    // 车型相关
    fun editVehicle(en: Boolean) = if (en) "EDIT VEHICLE" else "编辑车型"
    fun newVehicle(en: Boolean) = if (en) "NEW VEHICLE" else "新增车型"
    fun save(en: Boolean) = if (en) "SAVE" else "保存"

    // GPS 状态
    fun satellites(count: Int, en: Boolean) = if (en) "SATELLITES: $count" else "可见卫星: $count"

    // 手动锚点
    fun manualAnchor(en: Boolean) = if (en) "MANUAL ANCHOR" else "手动打点/锚定"
    /**
     * The "Must" wording only marks the line-name and kilometre inputs as required in the label.
     * These functions enforce nothing themselves.
     */
    fun lineNameMust(en: Boolean) = if (en) "Line Name (Must)" else "线路名称(必选)"
    fun kmValueMust(en: Boolean) = if (en) "KM Value (Must)" else "里程数值 (必填)"
    fun features(en: Boolean) = if (en) "Features" else "特征描述"
    fun useCurrentGps(en: Boolean) = if (en) "Use Current GPS" else "使用当前实时坐标"
    fun insertAnchor(en: Boolean) = if (en) "INSERT ANCHOR" else "插入锚点"
    fun superRecords(en: Boolean) = if (en) "RECORDS" else "超级记录"

    // 详情展示
    fun formatLineName(name: String, en: Boolean) = if (!en) name else when(name) {
        "未识别", "未识别线路", "Unknown" -> "Unknown Line"
        else -> name
    }

    /**
     * A null or empty direction returns "" in both languages, so callers can concatenate the
     * result without a null check. Chinese mode returns dir unchanged. English mode maps only the
     * three Chinese direction words, so formatDirection("下行", true) gives "Down", while an English
     * or unknown value passes through as is.
     */
    fun formatDirection(dir: String?, en: Boolean) = if (dir.isNullOrEmpty()) "" else if (!en) dir else when(dir) {
        "上行" -> "Up"
        "下行" -> "Down"
        "单线" -> "Single"
        else -> dir
    }

    // 9-Point Calibration
    fun cali9(en: Boolean) = if (en) "9-PT Advanced Calibration" else "9点进阶校准"
    /**
     * cali9 and startCali9 name the nine-step flow whose per-step text comes from caliStepTitle
     * and caliStepTip.
     */
    fun cali9Tip(en: Boolean) = if (en) "Eliminate errors via multi-axis flip calibration" else "通过多轴翻转校准消除灵敏度误差"
    fun startCali9(en: Boolean) = if (en) "Start 9-PT Calibration" else "开始9点校准"

    // Anchor Management
    fun allAnchors(en: Boolean) = if (en) "ALL ANCHORS" else "查看全部锚点"
    fun libAnchors(en: Boolean) = if (en) "LIBRARY ANCHORS" else "坐标库内全部锚点"

    // System Settings
    fun sensorSensitivity(en: Boolean) = if (en) "Sensor Sensitivity (Alpha)" else "传感器灵敏度 (Alpha)"
    /**
     * This describes the Alpha setting that sensorSensitivity labels: larger values give sharper
     * but noisier traces, and smaller values give smoother but delayed ones.
     */
    fun sensitivityDesc(en: Boolean) = if (en) "Higher: Sharper/Noisy; Lower: Smoother/Delayed" else "调大：捕捉瞬时震动更尖锐；调小：过滤杂波波形更平滑。"
    fun importRecords(en: Boolean) = if (en) "IMPORT" else "导入"
    /**
     * Unlike the other parameterised functions, en comes first here, and mb is expected to arrive
     * already formatted as text, so it is inserted without rounding or unit conversion.
     */
    fun storageEstimate(en: Boolean, mb: String) = if (en) "Est. Storage: ~$mb MB/hour" else "预估占用: 约 $mb MB/小时"
    
    /**
     * dangerZone, sensorAlgo and dataSecurity are settings section headings, and dangerZone is the
     * only one whose English has a different structure from its Chinese.
     */
    fun dangerZone(en: Boolean) = if (en) "DANGER ZONE" else "危险区域"
    fun sensorAlgo(en: Boolean) = if (en) "SENSOR & ALGORITHM" else "传感器与算法"
    fun dataSecurity(en: Boolean) = if (en) "DATA SECURITY" else "数据安全"
}
