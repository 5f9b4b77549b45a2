package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server-supplied SDK settings plus the exclusion table that decides which metrics may be tracked.
 * Times are stored in seconds.
 */
public class NetworkConfig implements Serializable {

    private static final long serialVersionUID = 5L;

    public static final String className = NetworkConfig.class.getSimpleName();

    private String worker = "";
    private long timeForRequest = 120;
    private int countForRequest = 10;
    private int eventParamsCount = 10;
    private long sessionTimeout = 600;
    private long aliveTimeout = 300;
    private String configVersion;

    private boolean useCustomUDID;

    private HashMap<String, ArrayList<Object>> exclusions;
    private boolean excludeAll;

    /**
     * Конструктор, который создаёт конфигурацию по умолчанию
     */

    public NetworkConfig() {
        // Default config has an empty exclusion table, so isMetricAllowed lets every metric
        // through.
        this.exclusions = new HashMap<>();
    }

    /**
     * Конструктор, который создаёт конфигурацию из полученного от сервера конфига
     *
     * @param config Конфиг, полученный с сервера
     */

    public NetworkConfig(JSONObject config) {
        // A null config keeps the field defaults but leaves exclusions null, which isMetricAllowed
        // treats as blocking every metric.
        if (config != null) {
            worker = config.optString("worker");
            // A missing key keeps the field default. A missing worker becomes "".
            countForRequest = config.optInt("countForRequest", countForRequest);
            timeForRequest = config.optLong("timeForRequest", timeForRequest);
            eventParamsCount = config.optInt("eventParamsCount", eventParamsCount);
            // These values are read but not kept.
            config.optLong("sessionDelay");
            config.optLong("serverTime");    //Unused
            Object exclude = config.opt("exclude");
            if (exclude != null) {
                // "all" blocks every metric. Any other non-object value leaves exclusions null,
                // with the same effect.
                if (exclude instanceof String && exclude.equals("all")) {
                    excludeAll = true;
                } else if (exclude instanceof JSONObject) {
                    this.exclusions = new HashMap<>();
                    JSONObject jo = (JSONObject) exclude;
                    Iterator<String> i = jo.keys();
                    String _key;
                    JSONArray _Array;
                    ArrayList<Object> _values;
                    while (i.hasNext()) {
                        _key = i.next();
                        _Array = jo.optJSONArray(_key);
                        if (_Array == null) continue;
                        _values = new ArrayList<>();
                        // Each key is a metric code mapped to the names, steps or ids excluded for
                        // it. An empty array excludes the whole code.
                        for (int _count = 0; _count < _Array.length(); _count++) {
                            _values.add(_Array.opt(_count));
                        }
                        this.exclusions.put(_key, _values);
                    }
                }
            } else {
                this.exclusions = new HashMap<>();
            }

            configVersion = config.optString("configVersion");
            useCustomUDID = config.optBoolean("useCustomUDID");
            // Only these two keep their defaults, 600 and 300 seconds, when missing.
            sessionTimeout = config.optLong("sessionTimeout", 600);
            aliveTimeout = config.optLong("aliveTimeout", 300);
        }
    }

    /**
     * A null version stays null; otherwise it is cleared to "".
     */
    void resetConfigVersion() {
        if (configVersion != null) configVersion = "";
    }

    /**
     * Задаёт максимальное количество параметров события
     *
     * @param count Количество параметров события
     */
    void setEventParamsCount(int count) {
        eventParamsCount = count;
    }

    /**
     * Задаёт, использовать ли кастомный UDID
     *
     * @param value Использовать кастомный UDID
     */
    void setUseCustomUDID(boolean value) {
        useCustomUDID = value;
    }

    /**
     * Проверяет метрику на возможность отслеживания
     *
     * @param metric Метрика для проверки
     * @return Допустимость отслеживания метрики
     */
    boolean isMetricAllowed(Metric metric) {
        // Verdicts in order: global exclusion or no table blocks; an unlisted code allows; a
        // failed lookup blocks; an empty list blocks the whole code; otherwise the metric is
        // blocked only if its name, step or id is listed.
        if (excludeAll || exclusions == null) {
            return false;
        }

        final String metricCode;
        final ArrayList<Object> objects;
        final int size;

        try {
            metricCode = metric.getCode();
            objects = exclusions.get(metricCode);
            if (objects == null) {
                return true;
            } else {
                size = objects.size();
            }
        } catch (Exception ignored) {
            return false;
        }
        if (size == 0) return false;

        //проверяем что имя текущего события (по которому идет трек)
        //присутствует в списке исключенных

        try {
            // Any exception while matching is swallowed and the metric is allowed.
            if (metric instanceof CustomEvent) {
                String eventName = ((CustomEvent) metric).getEventName();
                for (Object name : objects) {
                    if (name.equals(eventName)) {
                        return false;
                    }
                }
            } else if (metric instanceof TutorialMetric) {
                int stepId = ((TutorialMetric) metric).getStep();
                // Entries are compared as Integer. A non-Integer entry throws ClassCastException,
                // which is caught below, so the metric is allowed.
                for (Integer cId : (ArrayList<Integer>) (ArrayList) objects) {
                    if (cId == stepId) {
                        return false;
                    }
                }
            } else if (metric instanceof InGamePurchaseMetric) {
                String pId = ((InGamePurchaseMetric) metric).getMetricName();
                for (Object purchase : objects) {
                    if (purchase.equals(pId)) {
                        return false;
                    }
                }
            } else if (metric instanceof SocialConnectMetric) {
                String nId = ((SocialConnectMetric) metric).getNetwork();
                // A metric with a null network matches nothing and is allowed.
                if (nId != null) {
                    for (Object networkId : objects) {
                        if (networkId.equals(nId)) {
                            return false;
                        }
                    }
                }
            } else if (metric instanceof SocialPostMetric) {
                String nId = ((SocialPostMetric) metric).getNetwork();
                if (nId != null) {
                    for (Object networkId : objects) {
                        if (networkId.equals(nId)) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Проверяет, исключён ли игрок с заданным идентификатором из отслеживания
     *
     * @param id идентификатор игрока
     * @return исключён ли игрок из отслеживания
     */
    public boolean isPlayerExcluded(String id) {
        // Excluded player ids sit under the "pl" key. As in isMetricAllowed, "all" or no table
        // excludes every player.
        if (excludeAll || this.exclusions == null) return true;
        ArrayList<Object> objects = this.exclusions.get("pl");
        return (objects != null) && (objects.contains(id));
    }

    /**
     * Очищает список исключений
     */
    void clearExclusions() {
        if (this.exclusions != null) this.exclusions.clear();
    }

    /**
     * Задаёт количество метрик, после которого нужно отправлять запрос на сервер
     *
     * @param count Количество метрик
     */
    void setCountForRequest(int count) {
        countForRequest = count;
    }

    /**
     * Задаёт унифицированный адрес на текущий сервер
     *
     * @param worker унифицированный адрес сервера
     */
    void setWorker(String worker) {
        this.worker = worker;
    }

    /**
     * Возвращает унифицированный адрес на сервер
     *
     * @return Унифицированный адрес на сервер
     */
    String getWorker() {
        return worker;
    }

    /**
     * Задаёт время в секундах, в течение которого метрики накапливаются перед отправкой на сервер
     *
     * @param time Время
     */
    void setTimeForRequest(int time) {
        this.timeForRequest = time;
    }

    /**
     * Возвращает таймаут alive-метрики в миллисекундах
     *
     * @return таймаут в миллисекундах
     */
    public long getAliveTimeoutMs() {
        // With the default 300 s, this gives 300000 ms.
        return aliveTimeout * 1000;
    }

    /**
     * Возвращает версию конфигурации SDK
     *
     * @return версия
     */
    String getConfigVersion() {
        return configVersion;
    }

    /**
     * Возвращает максмальное количество параметров события
     *
     * @return Количество параметров события
     */
    public int getEventParamsCount() {
        return eventParamsCount;
    }

    /**
     * Возвращает количество метрик, после которого нужно отправлять запрос на сервер
     *
     * @return Количество метрик
     */
    public int getCountForRequest() {
        return countForRequest;
    }

    /**
     * Возвращает время, в течение которого метрики накапливаются перед отправкой на сервер
     *
     * @return Время в миллисекундах
     */
    long getTimeForRequestMs() {
        // With the default 120 s, this gives 120000 ms, the delay of the flush timer.
        return timeForRequest * 1000;
    }

    /**
     * Возвращает таймаут сессии
     *
     * @return таймаут сессии
     */
    long getSessionTimeout() {
        // In seconds, unlike the Ms getters.
        return sessionTimeout;
    }

    boolean isUseCustomUDID() {
        return useCustomUDID;
    }

    @Override
    public String toString() {
        return "\nNetworkStorage:\n" +
                "Worker: " + worker;
    }
}
