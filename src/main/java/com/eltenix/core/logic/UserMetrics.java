/*
 * Collects one user's metrics for a batch: a LevelData, a list of simple metrics, and aggregated
 * metrics keyed by code. addMetric sends aggregated metrics into the map, merging with an entry of
 * the same code, and keeps the pt, ui, di and ai codes single in the list. countMetrics counts
 * entries to send; createEmptyCopy starts a new batch with copied LevelData.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UserMetrics implements Serializable {

    private static final long serialVersionUID = 5L;

    private LevelData levelData;
    private ArrayList<Metric> simpleMetrics;
    private HashMap<String, AggregatedMetric> aggregatedMetrics;

    /**
     * Leaves every field null; createEmptyCopy and clone fill them in.
     */
    private UserMetrics() { /* Intentionally left empty */ }

    UserMetrics(int level, boolean enabled, HashMap<String, Integer> balance) {
        this.levelData = new LevelData(level, enabled);
        this.levelData.setBalance(balance);
        this.simpleMetrics = new ArrayList<>();
        this.aggregatedMetrics = new HashMap<>();
    }

    /**
     * Удаляет все метрики определённого типа из массива простых метрик
     *
     * @param metricName Название метрики
     */
    private void removeSimpleMetrics(String metricName) {
        // Removes through the iterator, so the list can change while it is being walked.
        Iterator<Metric> iterator = this.simpleMetrics.iterator();
        while (iterator.hasNext()) {
            Metric metric = iterator.next();
            if (metric.getCode().equals(metricName))
                iterator.remove();
        }
    }

    /**
     * Добавляет метрику в массив простых метрик или в массив агрегированных
     *
     * @param metric Метрика для добавления
     * @return Результат добавления
     */
    boolean addMetric(Metric metric) {
        // The first aggregated metric of a code is stored as the given object itself; later ones
        // of that code merge into it, and the merge result is returned.
        if (metric instanceof AggregatedMetric) {
            String metricName = metric.getCode();
            AggregatedMetric agg = (AggregatedMetric) metric;
            if (this.aggregatedMetrics.containsKey(metricName)) {
                AggregatedMetric currentMetric = this.aggregatedMetrics.get(metricName);
                return currentMetric.merge(agg);
            }
            this.aggregatedMetrics.put(metricName, agg);
            return true;
        }

        // Recreated here when null, so a batch without this list can still take simple metrics.
        if (this.simpleMetrics == null)
            this.simpleMetrics = new ArrayList<>();

        String metricName = metric.getCode();

        // метрики этих типов хранятся в единственном экземпляре
        if (metricName.equals("pt") ||
                metricName.equals("ui") ||
                metricName.equals("di") ||
                metricName.equals("ai")) {
            // Replaces an older entry of the same code: a list of [pt, x] becomes [x, pt] after
            // adding another pt.
            if (this.simpleMetrics.size() > 0) {
                removeSimpleMetrics(metricName);
            }
        }

        return this.simpleMetrics.add(metric);
    }

    /**
     * Проверяет, содержится ли среди простых или агрегированных метрик метрика с определённым именем
     *
     * @param metricName Название искомой метрики
     * @return Наличие искомой метрики
     */
    boolean containsMetric(String metricName) {
        // Case-insensitive match; simple metrics are checked before aggregated keys.
        for (Metric simple : this.simpleMetrics) {
            if (simple.getCode().equalsIgnoreCase(metricName))
                return true;
        }

        for (String key : this.aggregatedMetrics.keySet()) {
            if (key.equalsIgnoreCase(metricName))
                return true;
        }

        return false;
    }

    /**
     * Возвращает пустую копию объекта с копией LevelData
     *
     * @return Копия объекта
     */
    UserMetrics createEmptyCopy() {
        // The new batch copies LevelData but starts with empty metric containers.
        UserMetrics result = new UserMetrics();
        result.levelData = this.levelData.copy();
        result.simpleMetrics = new ArrayList<>();
        result.aggregatedMetrics = new HashMap<>();
        return result;
    }

    @Override
    protected Object clone() {
        // Shallow copy: LevelData and the metric objects are shared, while the list and map are
        // new, so adding to one copy does not alter the other's containers.
        UserMetrics newMetric = new UserMetrics();
        newMetric.levelData = this.levelData;
        newMetric.simpleMetrics = new ArrayList<>();
        newMetric.simpleMetrics.addAll(this.simpleMetrics);
        newMetric.aggregatedMetrics = new HashMap<>();
        newMetric.aggregatedMetrics.putAll(this.aggregatedMetrics);
        return newMetric;
    }

    HashMap<String, AggregatedMetric> getAggregatedMetrics() {
        return aggregatedMetrics;
    }

    LevelData getLevelData() {
        return levelData;
    }

    /**
     * Возвращает количество метрик, которые могут быть отправлены на сервер
     *
     * @return Количество метрик
     */
    int countMetrics() {
        // Each aggregated metric adds its entry count, and LevelData adds one when its timestamp
        // is positive. Example: 2 simple metrics, aggregates with 3 and 1 entries, and timestamp >
        // 0 give 2 + 4 + 1 = 7.
        int count = simpleMetrics.size();
        for (AggregatedMetric metric : aggregatedMetrics.values()) {
            count += metric.getEntriesCount();
        }
        return (levelData.getTimestamp() > 0) ? count + 1 : count;
    }

    ArrayList<Metric> getSimpleMetrics() {
        return simpleMetrics;
    }

    @Override
    public String toString() {
        return "UserMetrics{" +
                "levelData=" + levelData +
                ", simpleMetrics=" + simpleMetrics +
                ", aggregatedMetrics=" + aggregatedMetrics +
                '}';
    }
}
