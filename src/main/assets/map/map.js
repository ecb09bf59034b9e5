/*
 * Beacon map page. The app pushes its state through window.GeoBeaconsMap (setData,
 * keepSelectionAbove, zoomGroup); a tap is reported by navigating to
 * https://appassets.androidplatform.net/selected/<id>, with ?group=id1,id2 for markers drawn as one.
 */
(function () {
    'use strict';

    var ORIGIN = 'https://appassets.androidplatform.net';
    // Markers closer than this on screen are drawn as one group.
    var GROUP_PIXELS = 28;
    var FOCUS_ZOOM = 16;
    var COLORS = {
        HOUR: '#1e7a45',
        PRESENT: '#1e7a45',
        DAY: '#1f6fb2',
        STALE: '#9a5b0b',
        A_VERIFIER: '#9a5b0b',
        INATTENDU: '#9a5b0b',
        MANQUANT: '#b42318',
        UNKNOWN: '#5b6472'
    };
    var GROUP_COLOR = '#1d3a6e';

    var map = L.map('map', { zoomControl: true, attributionControl: true }).setView([46.6, 2.4], 5);
    L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', {
        minZoom: 2,
        maxZoom: 19,
        attribution: '&copy; <a href="https://www.openstreetmap.org/copyright">OpenStreetMap</a>'
    }).addTo(map);
    map.attributionControl.setPrefix(false);
    var zoneLayer = L.layerGroup().addTo(map);
    var markerLayer = L.layerGroup().addTo(map);

    var points = [];
    var zoneBounds = null;
    var selectedId = null;
    var nativeSelection = false;
    var preview = false;
    var inset = 0;

    function validCoordinate(lat, lon) {
        return isFinite(lat) && isFinite(lon) && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180 &&
            !(lat === 0 && lon === 0);
    }

    function escapeHtml(value) {
        return String(value == null ? '' : value).replace(/[&<>"']/g, function (c) {
            return { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c];
        });
    }

    function find(id) {
        for (var i = 0; i < points.length; i++) {
            if (points[i].id === id) return points[i];
        }
        return null;
    }

    function groups() {
        var result = [];
        points.forEach(function (point) {
            var at = map.latLngToLayerPoint([point.lat, point.lon]);
            for (var i = 0; i < result.length; i++) {
                if (result[i].at.distanceTo(at) <= GROUP_PIXELS) {
                    result[i].points.push(point);
                    return;
                }
            }
            result.push({ at: at, points: [point] });
        });
        return result;
    }

    function selectionUrl(ids) {
        var url = ORIGIN + '/selected/' + encodeURIComponent(ids[0]);
        return ids.length > 1 ? url + '?group=' + ids.map(encodeURIComponent).join(',') : url;
    }

    function distinctPositions(members) {
        var seen = {};
        members.forEach(function (point) { seen[point.lat + ',' + point.lon] = true; });
        return Object.keys(seen).length;
    }

    function tap(members, marker) {
        var ids = members.map(function (point) { return point.id; });
        if (members.length > 1 && !nativeSelection) {
            // The app takes single selections only here: spread markers are zoomed apart, markers
            // at one position are listed with one link each.
            if (distinctPositions(members) > 1 && map.getZoom() < map.getMaxZoom()) {
                fit(members.map(function (point) { return [point.lat, point.lon]; }), map.getMaxZoom());
                return;
            }
            marker.bindPopup('<div class="gb-list">' + members.map(function (point) {
                return '<a href="' + selectionUrl([point.id]) + '">' + escapeHtml(point.name) + '</a>' +
                    '<small>' + escapeHtml(point.date) + '</small>';
            }).join('') + '</div>').openPopup();
            return;
        }
        selectedId = ids[0];
        draw();
        window.location.href = selectionUrl(ids);
    }

    function draw() {
        markerLayer.clearLayers();
        groups().forEach(function (group) {
            var members = group.points;
            var count = members.length;
            var selected = members.some(function (point) { return point.id === selectedId; });
            var size = count > 1 ? 30 : 20;
            var background = count > 1 ? GROUP_COLOR : (COLORS[members[0].freshness] || COLORS.UNKNOWN);
            var lat = 0;
            var lon = 0;
            members.forEach(function (point) {
                lat += point.lat / count;
                lon += point.lon / count;
            });
            var marker = L.marker([lat, lon], {
                icon: L.divIcon({
                    className: 'gb-marker',
                    html: '<span class="gb-pin' + (selected ? ' gb-selected' : '') + '" style="background:' +
                        background + '">' + (count > 1 ? count : '') + '</span>',
                    iconSize: [size, size],
                    iconAnchor: [size / 2, size / 2]
                }),
                title: count > 1 ? count + ' beacons' : members[0].name,
                keyboard: false,
                zIndexOffset: selected ? 1000 : 0
            });
            marker.on('click', function () { tap(members, marker); });
            markerLayer.addLayer(marker);
        });
    }

    function fit(latLngs, maxZoom) {
        if (!latLngs.length) return;
        var bounds = L.latLngBounds(latLngs);
        if (bounds.getNorthEast().equals(bounds.getSouthWest())) {
            map.setView(bounds.getCenter(), Math.max(map.getZoom(), FOCUS_ZOOM), { animate: false });
        } else {
            map.fitBounds(bounds, {
                paddingTopLeft: [32, 32],
                paddingBottomRight: [32, 32 + inset],
                maxZoom: maxZoom,
                animate: false
            });
        }
    }

    function fitAll() {
        var latLngs = points.map(function (point) { return [point.lat, point.lon]; });
        if (zoneBounds) {
            latLngs.push(zoneBounds.getSouthWest(), zoneBounds.getNorthEast());
        }
        fit(latLngs, FOCUS_ZOOM);
    }

    // Pans the map so that the selected marker sits above the part covered by the app's panel.
    function reveal() {
        var point = selectedId && find(selectedId);
        if (!point) return;
        var size = map.getSize();
        var at = map.latLngToContainerPoint([point.lat, point.lon]);
        var visibleBottom = size.y - inset - 24;
        if (at.x < 24 || at.x > size.x - 24 || at.y < 24 || at.y > visibleBottom) {
            map.panBy([at.x - size.x / 2, at.y - Math.max(24, (size.y - inset) / 2)], { animate: true });
        }
    }

    function drawZone(zone) {
        zoneLayer.clearLayers();
        zoneBounds = null;
        if (!zone) return;
        var style = { color: GROUP_COLOR, weight: 2, fillColor: GROUP_COLOR, fillOpacity: 0.08, interactive: false };
        var polygon = (zone.polygon || []).filter(function (c) {
            return c && validCoordinate(c.latitude, c.longitude);
        }).map(function (c) { return [c.latitude, c.longitude]; });
        var shape = null;
        if (polygon.length >= 3) {
            shape = L.polygon(polygon, style);
            zoneBounds = shape.getBounds();
        } else if (zone.center && validCoordinate(zone.center.latitude, zone.center.longitude) && zone.radiusMeters > 0) {
            var center = L.latLng(zone.center.latitude, zone.center.longitude);
            style.radius = zone.radiusMeters;
            shape = L.circle(center, style);
            zoneBounds = center.toBounds(zone.radiusMeters * 2);
        }
        if (shape) zoneLayer.addLayer(shape);
    }

    function setPreview(value) {
        if (value === preview) return;
        preview = value;
        [map.dragging, map.touchZoom, map.doubleClickZoom, map.scrollWheelZoom, map.boxZoom, map.keyboard]
            .forEach(function (handler) {
                if (handler) {
                    if (value) handler.disable(); else handler.enable();
                }
            });
        if (value) map.zoomControl.remove(); else map.zoomControl.addTo(map);
    }

    function setData(payload) {
        payload = payload || {};
        points = (payload.points || []).filter(function (point) {
            return point && point.id && validCoordinate(point.lat, point.lon);
        });
        nativeSelection = !!payload.nativeSelection;
        inset = Math.max(0, Number(payload.selectionInset) || 0);
        setPreview(!!payload.preview);
        if (selectedId && !find(selectedId)) selectedId = null;
        map.closePopup();
        drawZone(payload.zone);
        var focus = payload.focus ? find(payload.focus) : null;
        if (focus) selectedId = focus.id;
        if (payload.fit) fitAll();
        if (focus) map.setView([focus.lat, focus.lon], Math.max(map.getZoom(), FOCUS_ZOOM), { animate: false });
        draw();
        reveal();
    }

    function keepSelectionAbove(pixels) {
        inset = Math.max(0, Number(pixels) || 0);
        // Zero means the app closed its panel, which ends the selection.
        if (inset === 0 && nativeSelection && selectedId) {
            selectedId = null;
            draw();
            return;
        }
        reveal();
    }

    function zoomGroup(ids) {
        var members = points.filter(function (point) { return (ids || []).indexOf(point.id) >= 0; });
        selectedId = null;
        fit(members.map(function (point) { return [point.lat, point.lon]; }), map.getMaxZoom());
        draw();
    }

    map.on('zoomend', draw);

    window.GeoBeaconsMap = {
        setData: setData,
        keepSelectionAbove: keepSelectionAbove,
        zoomGroup: zoomGroup
    };
}());
