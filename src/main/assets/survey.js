// The survey map. The app calls Survey.*; the page calls the app through Android (see
// SurveyMapActivity.Bridge). Choosing: tap a unit, a building or a shop candidate, tap the entrance
// point, then confirm; the choice goes to Android.remember on every change.
var Survey = (function () {
  var map, state = {}, fix = null, heading = null, request = 0;
  var units, buildings, events, positionLayer, entranceMarker;
  var selection = {};

  function $(id) { return document.getElementById(id); }
  function send(name) { if (window.Android) Android[name].apply(Android, Array.prototype.slice.call(arguments, 1)); }

  // The same box SurveyMapActivity.validBounds accepts; larger views ask for no buildings.
  function validBounds(s, w, n, e) {
    return s >= 48.10 && n <= 48.34 && w >= 16.16 && e <= 16.60 && s < n && w < e && n - s <= 0.008 && e - w <= 0.012;
  }

  function create() {
    map = L.map('map', { zoomControl: false }).setView([state.lat, state.lon], 18);
    L.tileLayer('https://maps.wien.gv.at/basemap/geolandbasemap/normal/google3857/{z}/{y}/{x}.png',
        { maxZoom: 19, attribution: 'basemap.at' }).addTo(map);
    buildings = L.layerGroup().addTo(map);
    events = L.layerGroup().addTo(map);
    units = L.layerGroup().addTo(map);
    positionLayer = L.layerGroup().addTo(map);
    map.on('moveend', nearby);
    map.on('click', function (e) {
      if (!selection.kind) return;
      selection.lat = e.latlng.lat; selection.lon = e.latlng.lng;
      remember();
    });
    $('confirm').onclick = capture;
    $('coverage').onclick = function () { fieldEvent({ kind: 'coverage' }); };
    $('environment').onclick = function () { fieldEvent({ kind: 'environment' }); };
    $('archive').onclick = function () { fieldEvent({ kind: 'archive', target_type: 'unit', target_id: selection.unit_id }); };
    $('locate').onclick = function () { send('locate'); if (fix) map.setView([fix.lat, fix.lon]); };
    $('walk').onclick = function () { send('tracking'); };
    $('sync').onclick = function () { send('sync'); };
    $('menu').onclick = function () { send('menu'); };
    nearby();
  }

  function nearby() {
    var b = map.getBounds();
    if (!validBounds(b.getSouth(), b.getWest(), b.getNorth(), b.getEast())) {
      status('Näher heranzoomen, um Gebäude zu laden.');
      return;
    }
    send('nearby', ++request, b.getSouth(), b.getWest(), b.getNorth(), b.getEast());
  }

  function choose(choice) {
    selection = choice;
    remember();
  }

  function remember() {
    send('remember', JSON.stringify(selection));
    show();
  }

  function show() {
    var text = 'Gebäude, Lokal oder Vorschlag antippen.';
    if (selection.kind === 'unit') text = 'Lokal: ' + selection.address + (selection.name ? ' · ' + selection.name : '');
    if (selection.kind === 'building') text = 'Gebäude: ' + selection.address + (selection.name ? ' · Vorschlag ' + selection.name : '');
    if (selection.kind) text += selection.lat ? ' · Eingang gesetzt' : ' · jetzt Eingang antippen';
    $('choice').textContent = text;
    $('confirm').disabled = !(selection.kind && selection.lat);
    $('archive').disabled = selection.kind !== 'unit';
    if (entranceMarker) { map.removeLayer(entranceMarker); entranceMarker = null; }
    if (selection.lat) entranceMarker = L.circleMarker([selection.lat, selection.lon], { radius: 9, color: '#172c2a', fillColor: '#f5ae31', fillOpacity: 1 }).addTo(map);
  }

  function capture() {
    var out = { lat: selection.lat, lon: selection.lon, confirmed: true };
    if (selection.kind === 'unit') out.unit_id = selection.unit_id;
    else {
      out.building_id = selection.building_id; out.address = selection.address;
      if (selection.candidate_id) { out.candidate_id = selection.candidate_id; out.name = selection.name; out.suggested_usage = selection.suggested_usage; }
    }
    if (selection.outline) out.facade = Facade.nearest(selection.outline, selection.lat, selection.lon);
    send('capture', JSON.stringify(out));
  }

  function fieldEvent(event) {
    var at = fix || { lat: map.getCenter().lat, lon: map.getCenter().lng };
    event.lat = at.lat; event.lon = at.lon; event.note = $('note').value;
    send('fieldEvent', JSON.stringify(event));
  }

  function status(text) { $('status').textContent = text; }

  function drawState() {
    var archived = state.archived_targets || [];
    units.clearLayers();
    (state.units || []).forEach(function (unit) {
      if (archived.indexOf(unit.id) >= 0 || unit.lat === undefined) return;
      var latest = unit.latest || {};
      var marker = L.circleMarker([unit.lat, unit.lon], { radius: 8, color: '#175e48', fillColor: latest.local_pending ? '#f5ae31' : '#175e48', fillOpacity: 0.9 }).addTo(units);
      var popup = document.createElement('div');
      popup.textContent = unit.address + (unit.entrance ? ' · ' + unit.entrance : '') + (latest.state ? ' · ' + latest.state : '');
      if (unit.photo_id) { var img = document.createElement('img'); img.className = 'reference'; img.src = 'https://valvovel.local/reference/' + unit.photo_id + '.jpg'; popup.appendChild(img); }
      marker.bindPopup(popup);
      marker.on('click', function (e) {
        L.DomEvent.stopPropagation(e);
        choose({ kind: 'unit', unit_id: unit.id, address: unit.address, name: unit.name || '', lat: unit.lat, lon: unit.lon }); });
    });
    events.clearLayers();
    (state.local_events || []).forEach(function (event) {
      if (event.lat === undefined) return;
      L.circleMarker([event.lat, event.lon], { radius: 5, color: event.kind === 'coverage' ? '#2b6cb0' : '#9b2c2c' }).bindPopup(event.kind + (event.note ? ': ' + event.note : '')).addTo(events);
    });
    $('state').textContent = (state.pending ? state.pending + ' Aufnahme(n) warten auf Versand' : 'Alles gesendet')
        + ' · ' + (state.tracking ? 'Weg aktiv' : 'Weg pausiert')
        + ' · ' + (state.syncError ? 'Sync-Fehler' : state.lastSync ? 'Abgeglichen ' + new Date(state.lastSync).toLocaleTimeString('de-AT', { hour: '2-digit', minute: '2-digit' }) : 'Noch nicht abgeglichen')
        + (heading === null ? '' : ' · ' + heading);
    $('walk').textContent = state.tracking ? 'Weg pausieren' : 'Weg starten';
  }

  return {
    init: function (next) {
      state = next;
      if (!map) { create(); selection = next.selection || {}; show(); }
      drawState();
    },
    status: status,
    position: function (next) {
      fix = next;
      positionLayer.clearLayers();
      L.circle([fix.lat, fix.lon], { radius: fix.accuracy, color: '#2b6cb0', weight: 1 }).addTo(positionLayer);
      L.circleMarker([fix.lat, fix.lon], { radius: 6, color: '#fff', fillColor: '#2b6cb0', fillOpacity: 1 }).addTo(positionLayer);
    },
    compass: function (degrees, reliable) {
      heading = degrees === null ? null : 'Blickrichtung ' + Math.round(degrees) + '°' + (reliable ? '' : ' (ungenau)');
      drawState();
    },
    buildings: function (id, response) {
      if (id !== request) return; // an older view's answer
      buildings.clearLayers();
      (response.buildings || []).forEach(function (building) {
        L.polygon(building.outline, { color: '#175e48', weight: 2, fillOpacity: 0.1 }).addTo(buildings).on('click', function (e) {
          L.DomEvent.stopPropagation(e);
          choose({ kind: 'building', building_id: building.id, address: building.address, outline: building.outline });
        });
      });
      (response.candidates || []).forEach(function (candidate) {
        var outline = null;
        (response.buildings || []).forEach(function (b) { if (b.id === candidate.building_id) outline = b.outline; });
        L.circleMarker([candidate.lat, candidate.lon], { radius: 7, color: '#7b341e', fillColor: '#f6ad55', fillOpacity: 0.9 })
          .bindTooltip(candidate.name).addTo(buildings).on('click', function (e) {
            L.DomEvent.stopPropagation(e);
            choose({ kind: 'building', building_id: candidate.building_id, address: candidate.address, outline: outline,
              candidate_id: candidate.id, name: candidate.name, suggested_usage: candidate.suggested_usage });
          });
      });
      status(response.stale ? 'Offline: gespeicherte Gebäude werden gezeigt.' : '');
    },
    buildingsError: function (id, message) { if (id === request) status(message); },
    eventSaved: function () { $('note').value = ''; status('Meldung gespeichert.'); }
  };
})();
